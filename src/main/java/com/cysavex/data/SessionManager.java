/*
 * Keeps per-UUID login state in three concurrent maps. A pending session lasts from join until
 * authenticate swaps it for an authenticated session, and completeGracePeriod later marks that
 * session's transition done. The return position is written to disk before the pending session
 * exists and is dropped only once the restored player has been saved. init must run first: it sets
 * the server and file, loads saved positions and starts a once-a-second timeout check on the
 * server thread. Methods that change both the positions map and its file share the instance lock,
 * and one id counter numbers pending and authenticated sessions alike.
 */
package com.cysavex.data;

import com.cysavex.CysaVexMod;
import com.cysavex.config.AuthConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Tracks each player's pending and authenticated session by UUID, and the durable return position
 * that a pending session keeps in return_positions.json beside credentials.json, so a crash or a
 * leave while frozen never loses where the player stood.
 */
public class SessionManager {
    /**
     * Pretty printing keeps return_positions.json readable; the same instance both reads and
     * writes it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Shared by every manager, so a session id never repeats within one game run.
     */
    private static final AtomicLong NEXT_SESSION_ID = new AtomicLong(1);

    /**
     * Present from createPendingSession until authenticate or removeSession; isUnauthenticated is
     * just membership in this map.
     */
    private final ConcurrentHashMap<UUID, PendingSession> pendingSessions = new ConcurrentHashMap<>();
    /**
     * An entry stays after the grace period ends and is removed only by forceLogout or
     * removeSession, so isAuthenticated stays true while the player plays.
     */
    private final ConcurrentHashMap<UUID, AuthenticatedSession> authenticatedSessions = new ConcurrentHashMap<>();
    /**
     * Mirrors return_positions.json: each change here is followed by saveReturnPositions, and a
     * failed write undoes the change.
     */
    private final ConcurrentHashMap<UUID, PositionData> returnPositions = new ConcurrentHashMap<>();
    /**
     * Set in init; kickTimedOutPlayers needs it to look up online players.
     */
    private MinecraftServer server;
    private File positionsFile;
    /**
     * Held so shutdown can cancel the repeating check.
     */
    private ScheduledFuture<?> timeoutCheck;

    /**
     * Must run before any session is created, since server and positionsFile stay null until here.
     * A failed mkdirs is only logged, not thrown.
     */
    public void init(MinecraftServer server) {
        this.server = server;
        File dataDir = FMLPaths.GAMEDIR.get().resolve("solsauthlogin").toFile();
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            CysaVexMod.LOGGER.warn("Failed to create data directory: {}", dataDir.getAbsolutePath());
        }
        this.positionsFile = new File(dataDir, "return_positions.json");
        // Entries left by an earlier crash or leave are loaded here, so a later
        // createPendingSession keeps them instead of taking the current spot.
        loadReturnPositions();

        // The check is queued onto the server thread, where players may be disconnected.
        timeoutCheck = CysaVexMod.getScheduler().scheduleAtFixedRate(
                () -> server.execute(this::kickTimedOutPlayers), 1, 1, TimeUnit.SECONDS);
    }

    /**
     * cancel(false) lets a check that is already running finish; the maps and the file are left as
     * they are.
     */
    public void shutdown() {
        if (timeoutCheck != null) {
            timeoutCheck.cancel(false);
        }
    }

    /**
     * A session is kicked once its age reaches the timeout. With 60 seconds, an age of 59999 ms is
     * skipped and an age of 60000 ms kicks.
     */
    private void kickTimedOutPlayers() {
        int timeoutSeconds = AuthConfig.SERVER.loginTimeoutSeconds.get();
        // A timeout of zero or less turns kicking off entirely.
        if (timeoutSeconds <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, PendingSession> entry : pendingSessions.entrySet()) {
            // timeoutSeconds * 1000L is computed as a long, so a large seconds value does not
            // overflow int.
            if (now - entry.getValue().createdAt < timeoutSeconds * 1000L) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A UUID with no online player is skipped and its pending entry is left in place.
            if (player != null) {
                player.connection.disconnect(Component.literal(AuthConfig.SERVER.timeoutKickMessage.get()));
            }
        }
    }

    /**
     * The return location is the durable one left by an unfinished earlier session of this UUID,
     * else the player's current spot, which must reach the file before the session exists.
     */
    public synchronized boolean createPendingSession(ServerPlayer player, boolean registered) {
        UUID playerId = player.getUUID();
        // An entry that is already present, such as one loaded after a crash, is kept, so the
        // player returns to the earlier spot rather than the frozen one.
        if (!returnPositions.containsKey(playerId)) {
            returnPositions.put(playerId, new PositionData(player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot(),
                    player.serverLevel().dimension().location().toString()));
            // On a failed write the new entry is taken back and no session is made, so the player
            // never becomes pending without a saved return spot.
            if (!saveReturnPositions()) {
                returnPositions.remove(playerId);
                return false;
            }
        }
        // A repeat call for the same UUID replaces the pending session with a new id and a fresh
        // createdAt. This restarts the timeout and voids the old id for authenticate.
        pendingSessions.put(playerId, new PendingSession(NEXT_SESSION_ID.getAndIncrement(),
                player.getName().getString(), System.currentTimeMillis()));
        return true;
    }

    /**
     * Returns null when there is no pending session; callers read sessionId from the result to
     * pass to authenticate.
     */
    public PendingSession getPendingSession(UUID playerId) {
        return pendingSessions.get(playerId);
    }

    /**
     * Succeeds only while the given pending session is the current one. The player then enters
     * the grace period under a new session id, which is returned; otherwise -1.
     */
    public synchronized long authenticate(UUID playerId, String ipAddress, long pendingSessionId) {
        // The id check rejects a login meant for a replaced pending session. If session 7 was
        // replaced by session 9, authenticate(id, ip, 7) returns -1.
        PendingSession pending = pendingSessions.get(playerId);
        if (pending == null || pending.sessionId != pendingSessionId) {
            return -1L;
        }
        pendingSessions.remove(playerId);
        // This new id is what isAuthenticationTransitionActive, completeGracePeriod and
        // acknowledgeRestoredPlayerSaved compare, so work tied to an older login is refused.
        AuthenticatedSession session = new AuthenticatedSession(NEXT_SESSION_ID.getAndIncrement(),
                pending.username);
        authenticatedSessions.put(playerId, session);
        return session.sessionId;
    }

    public boolean isUnauthenticated(UUID playerId) {
        return pendingSessions.containsKey(playerId);
    }

    public boolean isAuthenticated(UUID playerId) {
        return authenticatedSessions.containsKey(playerId);
    }

    /**
     * True from authenticate until completeGracePeriod, and false when there is no authenticated
     * session.
     */
    public boolean isInGracePeriod(UUID playerId) {
        AuthenticatedSession session = authenticatedSessions.get(playerId);
        return session != null && !session.transitionCompleted;
    }

    /**
     * Like isInGracePeriod, but also requires the given id, so a check from a replaced login reads
     * false.
     */
    public boolean isAuthenticationTransitionActive(UUID playerId, long authSessionId) {
        AuthenticatedSession session = authenticatedSessions.get(playerId);
        return session != null && session.sessionId == authSessionId && !session.transitionCompleted;
    }

    /**
     * Only sets the flag; the return position stays until acknowledgeRestoredPlayerSaved. A wrong
     * id returns false and changes nothing.
     */
    public boolean completeGracePeriod(UUID playerId, long authSessionId) {
        AuthenticatedSession session = authenticatedSessions.get(playerId);
        if (session == null || session.sessionId != authSessionId) {
            return false;
        }
        session.transitionCompleted = true;
        return true;
    }

    /**
     * Called once the restored player is saved: the return position of that session is no longer
     * needed. On a failed write it is kept, so the next login retries.
     */
    public synchronized boolean acknowledgeRestoredPlayerSaved(UUID playerId, long authSessionId) {
        AuthenticatedSession session = authenticatedSessions.get(playerId);
        // A stale id returns false and keeps the position.
        if (session == null || session.sessionId != authSessionId) {
            return false;
        }
        return dropReturnPosition(playerId);
    }

    /**
     * No session check is made here. A failed write is ignored, and dropReturnPosition puts the
     * entry back for a later try.
     */
    public synchronized void acknowledgeSingleplayerBypassSaved(UUID playerId) {
        dropReturnPosition(playerId);
    }

    /**
     * Removes the entry first, then writes the map without it. If the write fails, putIfAbsent
     * restores the entry so memory still matches the file. With no entry there is nothing to
     * write, and the method returns true.
     */
    private boolean dropReturnPosition(UUID playerId) {
        PositionData removed = returnPositions.remove(playerId);
        if (removed == null || saveReturnPositions()) {
            return true;
        }
        returnPositions.putIfAbsent(playerId, removed);
        return false;
    }

    /**
     * Returns null if the position was never saved or has already been dropped.
     */
    public PositionData getOriginalPosition(UUID playerId) {
        return returnPositions.get(playerId);
    }

    /**
     * Returns null when the player has no connection or the remote address is not an
     * InetSocketAddress.
     */
    public String getPlayerIP(ServerPlayer player) {
        if (player.connection == null) {
            return null;
        }
        SocketAddress address = player.connection.getRemoteAddress();
        if (!(address instanceof InetSocketAddress inetAddress)) {
            return null;
        }
        // An unresolved address has no InetAddress, so the host string it was created with is
        // returned instead.
        return inetAddress.getAddress() != null
                ? inetAddress.getAddress().getHostAddress()
                : inetAddress.getHostString();
    }

    /**
     * Offline-mode UUIDs come from the exact name, so only a case variant of an authenticated name
     * can show up under another UUID.
     */
    public boolean isUsernameAuthenticated(String username, UUID playerId) {
        // The asking UUID is skipped, so a player never blocks itself, while "alice" matches an
        // authenticated "Alice" under another UUID. Every authenticated session is scanned.
        for (Map.Entry<UUID, AuthenticatedSession> entry : authenticatedSessions.entrySet()) {
            if (!entry.getKey().equals(playerId) && entry.getValue().username.equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    public int getTimeoutRemaining(UUID playerId) {
        PendingSession pending = pendingSessions.get(playerId);
        if (pending == null) {
            return 0;
        }
        // Integer division floors the elapsed time. With a 60 second timeout, 59.9 s elapsed
        // counts as 59 and 1 is returned; once the timeout has passed, or when it is 0, the result
        // is 0.
        long elapsedSeconds = (System.currentTimeMillis() - pending.createdAt) / 1000;
        return (int) Math.max(0, AuthConfig.SERVER.loginTimeoutSeconds.get() - elapsedSeconds);
    }

    /**
     * Only the authenticated entry goes; no pending session is made and the return position is
     * untouched.
     */
    public void forceLogout(UUID playerId) {
        authenticatedSessions.remove(playerId);
    }

    /**
     * Forgets the in-memory sessions. The durable return position stays for the next join.
     */
    public synchronized void removeSession(UUID playerId) {
        pendingSessions.remove(playerId);
        authenticatedSessions.remove(playerId);
    }

    /**
     * A missing file just means nothing was saved. Any failure, malformed JSON included, is logged
     * and leaves the map unchanged, since putAll runs only after a full parse.
     */
    private void loadReturnPositions() {
        if (!positionsFile.exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(positionsFile), StandardCharsets.UTF_8)) {
            // The anonymous subclass keeps the generic type, so Gson builds UUID keys and
            // PositionData values.
            Type type = new TypeToken<Map<UUID, PositionData>>() {
            }.getType();
            Map<UUID, PositionData> loaded = GSON.fromJson(reader, type);
            // A null result, as Gson gives for an empty file, is skipped.
            if (loaded != null) {
                returnPositions.putAll(loaded);
            }
            CysaVexMod.LOGGER.info("Loaded {} saved return positions.", returnPositions.size());
        } catch (Exception e) {
            CysaVexMod.LOGGER.error("Failed to load return positions!", e);
        }
    }

    /**
     * Rewrites the whole file from the map each time; FileOutputStream truncates it first, so the
     * file holds only the current entries. Returns false only on IOException, which callers use to
     * undo their change.
     */
    private synchronized boolean saveReturnPositions() {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(positionsFile), StandardCharsets.UTF_8)) {
            GSON.toJson(returnPositions, writer);
            return true;
        } catch (IOException e) {
            CysaVexMod.LOGGER.error("Failed to save return positions!", e);
            return false;
        }
    }

    // ===== Inner Classes =====

    public static class PendingSession {
        /**
         * Public so callers can hand the id back to authenticate.
         */
        public final long sessionId;
        private final String username;
        /**
         * Wall-clock milliseconds at creation, measured against the timeout by kickTimedOutPlayers
         * and getTimeoutRemaining.
         */
        private final long createdAt;

        private PendingSession(long sessionId, String username, long createdAt) {
            this.sessionId = sessionId;
            this.username = username;
            this.createdAt = createdAt;
        }
    }

    private static class AuthenticatedSession {
        private final long sessionId;
        /**
         * Kept for the case-insensitive match in isUsernameAuthenticated.
         */
        private final String username;
        /**
         * Starts false and is set by completeGracePeriod without the lock, so it is volatile for
         * readers on other threads.
         */
        private volatile boolean transitionCompleted;

        private AuthenticatedSession(long sessionId, String username) {
            this.sessionId = sessionId;
            this.username = username;
        }
    }

    /**
     * Public plain fields let Gson read and write it; dimension holds a level id such as
     * minecraft:the_nether.
     */
    public static class PositionData {
        public double x;
        public double y;
        public double z;
        /**
         * createPendingSession fills yaw from getYRot and pitch from getXRot.
         */
        public float yaw;
        public float pitch;
        public String dimension;

        public PositionData() {
        } // For GSON

        public PositionData(double x, double y, double z, float yaw, float pitch, String dimension) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.dimension = dimension;
        }
    }
}
