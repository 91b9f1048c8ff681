/*
 * Keeps a per-server auth token on the client and answers the server's token exchange. On a
 * request it looks up the entry for the current server address and Minecraft username and replies
 * with a ClientTokenPacket. The packet carries an empty string when the address, username or a
 * matching token is missing. On an assignment it stores the given token. Entries live in a static
 * map keyed by lower-cased server address, one entry per server. The map is loaded lazily from
 * client_tokens.json under the game directory on first use and rewritten as pretty-printed JSON
 * after each change.
 */
package com.cysavex.client;

import com.cysavex.network.ClientTokenPacket;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client-side token storage manager.
 * Stores auth tokens per server in {minecraft}/solsauthlogin/client_tokens.json.
 * The client just stores and forwards opaque tokens.
 */
@OnlyIn(Dist.CLIENT)
public class ClientTokenManager {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type STORAGE_TYPE =
            new TypeToken<TokenStorage>() {}.getType();

    /**
     * Null until ensureLoaded first runs; getToken and removeToken do not load it themselves and
     * act as if it were empty.
     */
    private static TokenStorage storage;
    /**
     * Set together with storage in ensureLoaded; saveTokens writes nothing while this is null.
     */
    private static File tokenFile;

    /**
     * Called when the server requests a token.
     * Client tries to load a stored token for the current server and sends it back.
     */
    public static void handleTokenRequest() {
        String serverAddress = getCurrentServerAddress();
        String username = getCurrentUsername();
        if (serverAddress == null || username == null) {
            // Send empty packet so server knows
            PacketDistributor.sendToServer(new ClientTokenPacket(""));
            return;
        }

        ensureLoaded();
        String token = getToken(serverAddress, username);
        // An empty string is sent whenever the lookup finds nothing, so the server gets a reply in
        // both cases.
        PacketDistributor.sendToServer(new ClientTokenPacket(token != null ? token : ""));

        if (token != null) {
            LOGGER.debug("Sent stored auth token for server: {}", serverAddress);
        } else {
            LOGGER.debug("No stored token for server: {}", serverAddress);
        }
    }

    /**
     * Called when the server assigns a new token.
     * Client stores the new token received from the server.
     */
    public static void handleTokenAssign(String token) {
        String serverAddress = getCurrentServerAddress();
        String username = getCurrentUsername();
        // Null or empty tokens are ignored, so they never overwrite a stored token.
        if (serverAddress == null || username == null || token == null || token.isEmpty()) {
            return;
        }

        ensureLoaded();
        setToken(serverAddress, username, token);
        LOGGER.debug("Stored new auth token for server: {}", serverAddress);
    }

    /**
     * Gets the stored token for a server/username pair. Returns null if none found.
     */
    public static String getToken(String serverAddress, String username) {
        if (storage == null || serverAddress == null || username == null) return null;
        // Keys are lower-cased on both write and read, so addresses "ABC" and "abc" map to the
        // same entry.
        TokenEntry entry = storage.servers.get(serverAddress.toLowerCase());
        if (entry == null) return null;
        // Username must match (case-sensitive)
        if (!entry.username.equals(username)) return null;
        // Reached only when the stored account name matches exactly; an entry saved for "Player"
        // yields null when logged in as "player".
        return entry.token;
    }

    /**
     * Stores a token for a server.
     */
    public static void setToken(String serverAddress, String username, String token) {
        ensureLoaded();
        // Each call replaces the whole entry for that server, so a server keeps one username/token
        // pair; savedAt records the write time in epoch milliseconds.
        TokenEntry entry = new TokenEntry();
        entry.username = username;
        entry.token = token;
        entry.savedAt = System.currentTimeMillis();
        storage.servers.put(serverAddress.toLowerCase(), entry);
        // Saved immediately, so every assignment rewrites the file.
        saveTokens();
    }

    /**
     * Removes stored token for a server.
     */
    public static void removeToken(String serverAddress) {
        if (storage == null || serverAddress == null) return;
        // The file is rewritten only when an entry was actually removed.
        if (storage.servers.remove(serverAddress.toLowerCase()) != null) {
            saveTokens();
        }
    }

    /**
     * Gets the current server address from Minecraft.
     */
    public static String getCurrentServerAddress() {
        try {
            ServerData serverData = Minecraft.getInstance().getCurrentServer();
            // ServerData is null in singleplayer or when not connected, which makes
            // handleTokenRequest reply with an empty token.
            return serverData != null ? serverData.ip : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gets the current Minecraft username.
     */
    public static String getCurrentUsername() {
        try {
            return Minecraft.getInstance().getUser().getName();
        } catch (Exception e) {
            return null;
        }
    }

    // --- File I/O ---

    private static void ensureLoaded() {
        // Only the first call resolves the file and reads it; later calls reuse the cached map
        // without rereading disk.
        if (storage != null) return;
        File mcDir = Minecraft.getInstance().gameDirectory;
        File modDir = new File(mcDir, "solsauthlogin");
        if (!modDir.exists()) {
            modDir.mkdirs();
        }
        tokenFile = new File(modDir, "client_tokens.json");
        loadTokens();
    }

    private static void loadTokens() {
        storage = new TokenStorage();
        // A missing file yields an empty store rather than an error.
        if (tokenFile == null || !tokenFile.exists()) return;

        try (Reader reader = new InputStreamReader(
                new FileInputStream(tokenFile), StandardCharsets.UTF_8)) {
            TokenStorage loaded = GSON.fromJson(reader, STORAGE_TYPE);
            // A file that parses to null or lacks the servers map, such as an empty file, leaves
            // the fresh empty store in place.
            if (loaded != null && loaded.servers != null) {
                storage = loaded;
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load client tokens, starting fresh.", e);
            // Unreadable or malformed JSON also starts empty, and the next save writes over that
            // file.
            storage = new TokenStorage();
        }
    }

    private static void saveTokens() {
        if (tokenFile == null || storage == null) return;
        try {
            File parent = tokenFile.getParentFile();
            // Re-creates the directory if it has disappeared since loading.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (Writer writer = new OutputStreamWriter(
                    new FileOutputStream(tokenFile), StandardCharsets.UTF_8)) {
                // The entire map is written over the previous file contents each time.
                GSON.toJson(storage, writer);
            }
        } catch (Exception e) {
            // Failures are only logged, and the in-memory tokens stay usable for the rest of the
            // session.
            LOGGER.error("Failed to save client tokens!", e);
        }
    }

    // --- Data Classes ---

    private static class TokenStorage {
        /**
         * Serialized as a JSON object whose servers field maps each lower-cased address to its
         * entry.
         */
        Map<String, TokenEntry> servers = new HashMap<>();
    }

    private static class TokenEntry {
        String username;
        String token;
        long savedAt;
    }
}
