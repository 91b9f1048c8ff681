/*
 * Keeps player password accounts in memory, keyed by exact username, and persists them as
 * pretty-printed JSON in credentials.json under a data folder in the game directory. Registration,
 * login, password changes and session tokens all salt and hash secrets through hashPassword. Login
 * and token checks then bind or verify the Minecraft UUID and exact name through
 * validateOrBindIdentity. Failed logins are counted per account in memory to enforce a timed
 * lockout. Every change calls saveCredentials, which batches writes onto the mod's scheduler;
 * loadCredentials must run before lookups can find anyone, and it throws rather than continue on
 * an unreadable file.
 */
package com.cysavex.data;

import com.cysavex.CysaVexMod;
import com.cysavex.config.AuthConfig;
import com.cysavex.util.AuthUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The maps are concurrent, but PlayerCredential objects are changed in place by several methods,
 * so a record read from the map reflects later edits without being put back.
 */
public class CredentialManager {
    /**
     * One pretty-printing Gson serves for reading and writing credentials and backups, and for
     * reading usercache.json.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * Salts are 16 random bytes, stored as standard Base64 with padding: 24 characters.
     */
    private static final int SALT_LENGTH = 16;
    /**
     * Tokens are 32 random bytes, sent as URL-safe Base64 without padding: 43 characters, since 30
     * bytes give 40 and the last 2 give 3.
     */
    private static final int TOKEN_LENGTH = 32;
    /**
     * If any loaded record has a version below this, loadCredentials wipes every account.
     */
    private static final int CURRENT_FORMAT_VERSION = 2;

    private final MinecraftServer server;
    private final File credentialsFile;
    /**
     * Filled once from usercache.json by the constructor, keyed by exact name; only consulted for
     * records that have no bound UUID yet.
     */
    private final ConcurrentHashMap<String, CachedIdentity> legacyIdentityHints = new ConcurrentHashMap<>();
    /**
     * Keyed by usernameKey, so lookups are exact and case-sensitive: "Steve" and "steve" are
     * different accounts.
     */
    private final ConcurrentHashMap<String, PlayerCredential> credentials = new ConcurrentHashMap<>();
    /**
     * Only held in memory and never written to disk, so a restart clears all counters and
     * lockouts.
     */
    private final ConcurrentHashMap<String, FailedAttemptData> failedAttempts = new ConcurrentHashMap<>();
    /**
     * Set by every save request and cleared at the start of each synchronous write, so a scheduled
     * task skips the write if a synchronous save already stored the changes.
     */
    private volatile boolean dirty = false;
    /**
     * True while a delayed save is queued, so at most one scheduled task waits at a time.
     */
    private final AtomicBoolean savePending = new AtomicBoolean(false);

    public CredentialManager(MinecraftServer server) {
        this.server = server;
        // loadLegacyIdentityHints takes the parent of this folder as the game directory, so
        // credentialsFile must be assigned before it runs.
        File dataDir = FMLPaths.GAMEDIR.get().resolve("solsauthlogin").toFile();
        // A failed mkdirs is only logged; later writes then fail inside saveCredentialsSync, which
        // logs them too.
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            CysaVexMod.LOGGER.warn("Failed to create data directory: {}", dataDir.getAbsolutePath());
        }
        this.credentialsFile = new File(dataDir, "credentials.json");
        loadLegacyIdentityHints();
    }

    /**
     * A null username maps to the empty-string key.
     */
    public boolean isRegistered(String username) {
        return credentials.containsKey(usernameKey(username));
    }

    /**
     * On success the result carries a null message; on failure it carries the configured or
     * validation message.
     */
    public RegistrationResult register(String username, String password, UUID playerId) {
        String accountKey = usernameKey(username);
        // This early check only saves the cost of hashing; the putIfAbsent below decides the race
        // when two registrations for one name run at once.
        if (credentials.containsKey(accountKey)) {
            return new RegistrationResult(false,
                    AuthConfig.SERVER.credentialAlreadyRegisteredMessage.get());
        }

        String validationError = validatePassword(password);
        if (validationError != null) {
            return new RegistrationResult(false, validationError);
        }

        String salt = generateSalt();
        String hashedPassword = hashPassword(password, salt);

        PlayerCredential credential = new PlayerCredential(username, hashedPassword, salt,
                System.currentTimeMillis());
        credential.formatVersion = CURRENT_FORMAT_VERSION;
        // Setting the canonical name and UUID here makes later logins take the strict branch of
        // validateOrBindIdentity. A null playerId leaves the record unbound, so its first login
        // takes the binding branch instead.
        credential.canonicalUsername = username;
        credential.boundUuid = playerId == null ? null : playerId.toString();
        if (credentials.putIfAbsent(accountKey, credential) != null) {
            return new RegistrationResult(false,
                    AuthConfig.SERVER.credentialAlreadyRegisteredMessage.get());
        }

        // The write is batched and may land up to three seconds later.
        saveCredentials();

        CysaVexMod.LOGGER.info("New player registered: {}", username);
        return new RegistrationResult(true, null);
    }

    /**
     * Order matters: the lockout check runs before any hashing, so a locked account gets no
     * password checks until the lockout ends. shouldKick is true only for lockout results.
     */
    public LoginResult login(String username, String password, String ipAddress, UUID playerId) {
        String accountKey = usernameKey(username);
        if (!credentials.containsKey(accountKey)) {
            return new LoginResult(false,
                    AuthConfig.SERVER.credentialNotRegisteredMessage.get(), false);
        }

        // Check for recent failed attempts (lockout)
        FailedAttemptData attemptData = failedAttempts.get(accountKey);
        if (attemptData != null && attemptData.isLockedOut()) {
            long remainingSeconds = attemptData.getRemainingLockoutSeconds();
            return new LoginResult(false,
                    AuthUtils.formatTemplate(
                            AuthConfig.SERVER.credentialTooManyFailedWaitMessage.get(), remainingSeconds),
                    true);
        }

        PlayerCredential credential = credentials.get(accountKey);
        String hashedInput = hashPassword(password, credential.salt);

        // The identity check only runs after the password matches. An identity mismatch neither
        // counts as a failed attempt nor kicks.
        if (hashedInput.equals(credential.hashedPassword)) {
            String identityError = validateOrBindIdentity(credential, username, playerId);
            if (identityError != null) return new LoginResult(false, identityError, false);
            // A successful login clears the failure counter, so the next wrong password starts
            // again from one.
            failedAttempts.remove(accountKey);
            credential.lastLogin = System.currentTimeMillis();
            credential.lastIP = ipAddress;
            saveCredentials();

            CysaVexMod.LOGGER.info("Player logged in: {} from IP: {}", username, ipAddress);
            return new LoginResult(true, null, false);
        } else {
            // The entry is read again after compute to get the updated count. With
            // maxLoginAttempts 5, the fourth wrong password leaves remaining 1; the fifth gives 0,
            // so it returns the locked message with the full lockout time and asks for a kick.
            recordFailedAttempt(accountKey);
            attemptData = failedAttempts.get(accountKey);
            int remaining = AuthConfig.SERVER.maxLoginAttempts.get() - attemptData.attempts;

            if (remaining <= 0) {
                return new LoginResult(false,
                        AuthUtils.formatTemplate(
                                AuthConfig.SERVER.credentialWrongPasswordLockedMessage.get(),
                                AuthConfig.SERVER.lockoutTimeSeconds.get()),
                        true);
            } else {
                return new LoginResult(false,
                        AuthUtils.formatTemplate(
                                AuthConfig.SERVER.credentialWrongPasswordRemainingMessage.get(),
                                remaining),
                        false);
            }
        }
    }

    /**
     * Needs the current password to match before the new one is validated and stored under a fresh
     * salt.
     */
    public ChangePasswordResult changePassword(String username, String oldPassword, String newPassword) {
        String accountKey = usernameKey(username);
        if (!credentials.containsKey(accountKey)) {
            return new ChangePasswordResult(false,
                    AuthConfig.SERVER.credentialChangePasswordNotRegisteredMessage.get());
        }

        PlayerCredential credential = credentials.get(accountKey);
        String hashedOld = hashPassword(oldPassword, credential.salt);

        if (!hashedOld.equals(credential.hashedPassword)) {
            return new ChangePasswordResult(false,
                    AuthConfig.SERVER.credentialCurrentPasswordIncorrectMessage.get());
        }

        String validationError = validatePassword(newPassword);
        if (validationError != null) {
            return new ChangePasswordResult(false, validationError);
        }

        // Update password; the old session token no longer logs in
        String newSalt = generateSalt();
        String newHash = hashPassword(newPassword, newSalt);
        credential.salt = newSalt;
        credential.hashedPassword = newHash;
        credential.hashedToken = null;
        credential.tokenSalt = null;

        saveCredentials();
        CysaVexMod.LOGGER.info("Password changed for: {}", username);
        return new ChangePasswordResult(true,
                AuthConfig.SERVER.credentialPasswordChangedMessage.get());
    }

    /**
     * Unlike changePassword, it checks no old password and skips validatePassword, so any length
     * or content is accepted.
     */
    public boolean adminResetPassword(String username, String newPassword) {
        String accountKey = usernameKey(username);
        if (!credentials.containsKey(accountKey)) return false;
        PlayerCredential credential = credentials.get(accountKey);
        String newSalt = generateSalt();
        String newHash = hashPassword(newPassword, newSalt);
        credential.salt = newSalt;
        credential.hashedPassword = newHash;
        saveCredentials();
        CysaVexMod.LOGGER.info("Admin reset password for: {}", username);
        return true;
    }

    public boolean adminUnregister(String username) {
        String accountKey = usernameKey(username);
        if (credentials.remove(accountKey) != null) {
            saveCredentials();
            CysaVexMod.LOGGER.info("Admin unregistered player: {}", username);
            return true;
        }
        return false;
    }

    /**
     * Null for an unknown account or one that has never logged in.
     */
    public String getLastIP(String username) {
        PlayerCredential c = credentials.get(usernameKey(username));
        return c != null ? c.lastIP : null;
    }

    /**
     * Zero for an unknown account; for a registered one it starts at the registration time.
     */
    public long getLastLogin(String username) {
        PlayerCredential c = credentials.get(usernameKey(username));
        return c != null ? c.lastLogin : 0;
    }

    // ===== Session Token Management =====

    /**
     * Generate a random token, hash it, and store in the credential.
     * Returns the plaintext token (client stores this).
     */
    public String generateAndStoreToken(String username) {
        String accountKey = usernameKey(username);
        PlayerCredential credential = credentials.get(accountKey);
        if (credential == null) return null;

        // Generate random token
        byte[] tokenBytes = new byte[TOKEN_LENGTH];
        // Each call replaces any earlier token, so only the most recently issued token verifies.
        SECURE_RANDOM.nextBytes(tokenBytes);
        String plainToken = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);

        // Hash the token for storage
        String tokenSalt = generateSalt();
        // Tokens use the same salted hashing as passwords with their own salt, and only the hash
        // is kept, so the plain token returned here cannot be recovered later.
        String hashedToken = hashPassword(plainToken, tokenSalt);

        credential.hashedToken = hashedToken;
        credential.tokenSalt = tokenSalt;
        saveCredentials();

        return plainToken;
    }

    /**
     * Verify a plaintext token against the stored hash.
     */
    public boolean verifyToken(String username, String plainToken, UUID playerId) {
        // Rejects null or empty tokens before any lookup or hashing.
        if (plainToken == null || plainToken.isEmpty()) return false;
        String accountKey = usernameKey(username);
        PlayerCredential credential = credentials.get(accountKey);
        if (credential == null || credential.hashedToken == null || credential.tokenSalt == null) {
            return false;
        }
        String hashedInput = hashPassword(plainToken, credential.tokenSalt);
        if (!hashedInput.equals(credential.hashedToken)) return false;
        // The UUID and name are checked only after the token hash matches, and a legacy record may
        // get bound here.
        String identityError = validateOrBindIdentity(credential, username, playerId);
        if (identityError != null) {
            CysaVexMod.LOGGER.warn("Rejected token login for {}: {}", username, identityError);
            return false;
        }
        // Saves so that any binding made by validateOrBindIdentity is persisted.
        saveCredentials();
        return true;
    }

    /**
     * Invalidate/delete a player's stored token.
     */
    public void invalidateToken(String username) {
        String accountKey = usernameKey(username);
        PlayerCredential credential = credentials.get(accountKey);
        if (credential != null) {
            credential.hashedToken = null;
            credential.tokenSalt = null;
            saveCredentials();
        }
    }

    /**
     * Returns null when the password passes, otherwise the message for the first failed rule,
     * checked in order: minimum length, maximum length, digit, special character. With a minimum
     * of 6, "abc" gets the minimum-length message; "abcdef" with requireNumber on gets the digit
     * message.
     */
    private String validatePassword(String password) {
        int minLength = AuthConfig.SERVER.minPasswordLength.get();
        int maxLength = AuthConfig.SERVER.maxPasswordLength.get();

        if (password.length() < minLength) {
            return AuthUtils.formatTemplate(
                    AuthConfig.SERVER.credentialPasswordMinLengthMessage.get(), minLength);
        }
        if (password.length() > maxLength) {
            return AuthUtils.formatTemplate(
                    AuthConfig.SERVER.credentialPasswordMaxLengthMessage.get(), maxLength);
        }
        if (AuthConfig.SERVER.requireNumber.get() && !password.matches(".*\\d.*")) {
            return AuthConfig.SERVER.credentialPasswordRequireNumberMessage.get();
        }
        if (AuthConfig.SERVER.requireSpecialChar.get()) {
            // Passes if at least one of the listed punctuation characters appears anywhere in the
            // password.
            if (!password.matches(".*[!@#$%^&*(),.?\":{}|<>].*")) {
                return AuthConfig.SERVER.credentialPasswordRequireSpecialCharMessage.get();
            }
        }
        return null;
    }

    /**
     * compute updates each key atomically, so concurrent wrong passwords for one account are all
     * counted.
     */
    private void recordFailedAttempt(String accountKey) {
        failedAttempts.compute(accountKey, (key, existing) -> {
            // An entry whose last attempt is more than 10 minutes old starts over from zero.
            // Because the counter resets only then, a wrong password soon after a shorter lockout
            // ends pushes attempts past the limit and starts a new lockout at once.
            if (existing == null || existing.hasExpired()) {
                existing = new FailedAttemptData(0, System.currentTimeMillis());
            }
            existing.attempts++;
            existing.lastAttempt = System.currentTimeMillis();
            // Every attempt at or above the limit moves lockoutStart to now.
            if (existing.attempts >= AuthConfig.SERVER.maxLoginAttempts.get()) {
                existing.lockoutStart = System.currentTimeMillis();
            }
            return existing;
        });
    }

    public void clearFailedAttempts(String username) {
        failedAttempts.remove(usernameKey(username));
    }

    /**
     * Each call draws fresh random bytes, so two accounts with the same password store different
     * hashes.
     */
    private String generateSalt() {
        byte[] salt = new byte[SALT_LENGTH];
        SECURE_RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /**
     * Hashes salt + password + salt with SHA-256, then rehashes the 32-byte result 1000 more
     * times, 1001 digests in all, and returns 44 Base64 characters. digest() resets the instance,
     * so reusing it in the loop is valid. The same inputs always give the same string, which is
     * why callers compare with equals.
     */
    private String hashPassword(String password, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String combined = salt + password + salt;
            byte[] hash = digest.digest(combined.getBytes(StandardCharsets.UTF_8));

            // Multiple iterations for key stretching
            for (int i = 0; i < 1000; i++) {
                hash = digest.digest(hash);
            }
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            CysaVexMod.LOGGER.error("SHA-256 not available!", e);
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    /**
     * No case folding or trimming: the key is the name exactly as given, and null becomes the
     * empty string.
     */
    private static String usernameKey(String username) {
        return username == null ? "" : username;
    }

    /**
     * Returns null when the player may use the record, otherwise a message. Records without a UUID
     * or canonical name are checked against their stored username and any usercache hint, then
     * bound to this UUID; bound records need an exact UUID and name match.
     */
    private String validateOrBindIdentity(PlayerCredential credential, String username, UUID playerId) {
        // A null playerId is always refused, in both branches.
        if (credential == null || playerId == null) {
            return "This account could not verify its Minecraft player identity.";
        }
        // Locking the record keeps two concurrent first logins from binding it to different UUIDs.
        synchronized (credential) {
            if (credential.boundUuid == null || credential.boundUuid.isEmpty()
                    || credential.canonicalUsername == null || credential.canonicalUsername.isEmpty()) {
                String legacyUsername = credential.username;
                if (legacyUsername != null && !legacyUsername.isEmpty() && !username.equals(legacyUsername)) {
                    return "This legacy account belongs to a differently-cased Minecraft name. "
                            + "Rejoin using the exact username previously used.";
                }
                // The hint is looked up by the stored username, or by the login name if the record
                // has none.
                CachedIdentity hint = legacyIdentityHints.get(usernameKey(legacyUsername != null
                        && !legacyUsername.isEmpty() ? legacyUsername : username));
                // The hint's UUID is compared ignoring case, but its name must match exactly.
                if (hint != null && (!username.equals(hint.name)
                        || !playerId.toString().equalsIgnoreCase(hint.uuid))) {
                    return "This legacy account belongs to a different Minecraft name or UUID. "
                            + "Rejoin using the exact username previously used.";
                }
                // Once these fields are set, later calls take the strict branch below.
                credential.boundUuid = playerId.toString();
                credential.canonicalUsername = legacyUsername != null && !legacyUsername.isEmpty()
                        ? legacyUsername : username;
                // Keep the stored username in line with the canonical name.
                credential.username = credential.canonicalUsername;
                return null;
            }
            // Compares the stored UUID with the UUID's string form.
            if (!credential.boundUuid.equals(playerId.toString())
                    || !credential.canonicalUsername.equals(username)) {
                return "This account is bound to a different Minecraft name or UUID. "
                        + "Rejoin using the exact username originally used.";
            }
            return null;
        }
    }

    /**
     * Reads usercache.json from the game directory as a list of name and UUID entries. When names
     * repeat, the first entry wins; entries missing either field are skipped. Any read or parse
     * error is only logged, leaving hints empty or partly filled.
     */
    private void loadLegacyIdentityHints() {
        File gameDirectory = credentialsFile.getParentFile().getParentFile();
        File userCache = new File(gameDirectory, "usercache.json");
        if (!userCache.isFile()) return;
        try (Reader reader = new InputStreamReader(new FileInputStream(userCache), StandardCharsets.UTF_8)) {
            Type type = new TypeToken<List<CachedIdentity>>() {}.getType();
            List<CachedIdentity> loaded = GSON.fromJson(reader, type);
            if (loaded == null) return;
            for (CachedIdentity identity : loaded) {
                if (identity == null || identity.name == null || identity.uuid == null) continue;
                legacyIdentityHints.putIfAbsent(usernameKey(identity.name), identity);
            }
        } catch (Exception e) {
            CysaVexMod.LOGGER.warn("Could not read usercache.json for legacy identity protection: {}",
                    e.toString());
        }
    }

    /**
     * Synchronized with saveCredentialsSync so a load and a write never overlap. A missing file
     * leaves the map empty; an empty or unreadable file throws IllegalStateException to the
     * caller.
     */
    public synchronized void loadCredentials() {
        if (!credentialsFile.exists()) {
            CysaVexMod.LOGGER.info("No existing credentials file, starting fresh.");
            return;
        }

        try (Reader reader = new InputStreamReader(new FileInputStream(credentialsFile), StandardCharsets.UTF_8)) {
            Type type = new TypeToken<Map<String, PlayerCredential>>() {
            }.getType();
            Map<String, PlayerCredential> loaded = GSON.fromJson(reader, type);
            if (loaded != null) {
                // Check if old credentials need migration
                boolean needsMigration = false;
                // A single record below the current version is enough to wipe every account. A
                // record whose JSON has no formatVersion keeps the default 0 and so counts as old.
                for (PlayerCredential cred : loaded.values()) {
                    if (cred.formatVersion < CURRENT_FORMAT_VERSION) {
                        needsMigration = true;
                        break;
                    }
                }

                if (needsMigration && !loaded.isEmpty()) {
                    CysaVexMod.LOGGER.warn("==================================================");
                    CysaVexMod.LOGGER.warn("OLD CREDENTIAL FORMAT DETECTED (v{} required).",
                            CURRENT_FORMAT_VERSION);
                    CysaVexMod.LOGGER.warn("Backing up old credentials and wiping for token system migration.");
                    CysaVexMod.LOGGER.warn("All {} players must re-register.", loaded.size());
                    CysaVexMod.LOGGER.warn("==================================================");
                    // Backup old credentials before wiping
                    File backup = new File(credentialsFile.getParent(), "credentials_v1_backup.json");
                    try {
                        // A failed backup is logged, but the wipe still goes ahead.
                        try (Writer bw = new OutputStreamWriter(new FileOutputStream(backup), StandardCharsets.UTF_8)) {
                            GSON.toJson(loaded, bw);
                        }
                        CysaVexMod.LOGGER.info("Old credentials backed up to: {}", backup.getAbsolutePath());
                    } catch (Exception backupEx) {
                        CysaVexMod.LOGGER.error("Failed to backup old credentials!", backupEx);
                    }
                    // Start fresh
                    credentials.clear();
                    // Writes an empty map, so the next start finds a current-format file and does
                    // not migrate again.
                    saveCredentialsSync();
                } else {
                    Map<String, PlayerCredential> exactUsernameCredentials =
                            reindexCredentialsByExactUsername(loaded);
                    // Differs when any key was replaced, or when null or duplicate records were
                    // dropped; only then is the file rewritten.
                    boolean keysMigrated = !loaded.keySet().equals(exactUsernameCredentials.keySet());
                    credentials.clear();
                    credentials.putAll(exactUsernameCredentials);
                    CysaVexMod.LOGGER.info("Loaded {} player credentials.", credentials.size());
                    if (keysMigrated) {
                        CysaVexMod.LOGGER.info("Migrated credential lookup keys to exact, case-sensitive usernames.");
                        saveCredentialsSync();
                    }
                }
            } else {
                // Thrown inside the try so the catch below wraps it like any other load failure.
                throw new JsonParseException("credentials.json is empty");
            }
        } catch (Exception e) {
            // Running on with no accounts would let anyone register any name and overwrite the file
            CysaVexMod.LOGGER.error("Failed to load credentials!", e);
            throw new IllegalStateException("Failed to load credentials from " + credentialsFile, e);
        }
    }

    /**
     * Three calls within three seconds queue one task, and its single write holds all three
     * changes. With no scheduler, or one that is shut down, it writes at once on the caller's
     * thread.
     */
    public void saveCredentials() {
        dirty = true;
        if (!savePending.getAndSet(true)) {
            ScheduledExecutorService scheduler = CysaVexMod.getScheduler();
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.schedule(() -> {
                    // The flag is cleared before writing, so a change made during the write queues
                    // another save.
                    savePending.set(false);
                    if (dirty) saveCredentialsSync();
                }, 3, TimeUnit.SECONDS);
            } else {
                savePending.set(false);
                saveCredentialsSync();
            }
        }
    }

    /**
     * Clearing dirty first lets a saveCredentials call during the write mark the map again. The
     * current file is renamed to credentials.json.bak before writing, so after a failed write the
     * last complete copy is in the backup.
     */
    public synchronized void saveCredentialsSync() {
        dirty = false;
        try {
            // Backup previous file before overwriting
            if (credentialsFile.exists()) {
                File backup = new File(credentialsFile.getParent(), "credentials.json.bak");
                credentialsFile.renameTo(backup);
            }
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(credentialsFile), StandardCharsets.UTF_8)) {
                // Serializes the live map while other threads may still be changing it.
                GSON.toJson(credentials, writer);
            }
            CysaVexMod.LOGGER.debug("Saved {} player credentials.", credentials.size());
        } catch (Exception e) {
            CysaVexMod.LOGGER.error("Failed to save credentials!", e);
        }
    }

    // ===== Inner Classes =====

    public static class PlayerCredential {
        public String username;
        public String hashedPassword;
        public String salt;
        public long registrationTime;
        public long lastLogin;
        public String lastIP;
        public int formatVersion;
        public String hashedToken;
        public String tokenSalt;
        public String canonicalUsername;
        public String boundUuid;

        /**
         * Gson creates records through this constructor, so fields missing from the JSON keep Java
         * defaults such as 0 and null.
         */
        public PlayerCredential() {
        } // For GSON

        public PlayerCredential(String username, String hashedPassword, String salt, long regTime) {
            this.username = username;
            this.hashedPassword = hashedPassword;
            this.salt = salt;
            this.registrationTime = regTime;
            this.lastLogin = regTime;
            this.formatVersion = CURRENT_FORMAT_VERSION;
        }
    }

    /**
     * Only the name and uuid keys of each usercache.json entry are read.
     */
    private static class CachedIdentity {
        public String name;
        public String uuid;
    }

    /**
     * The new key is canonicalUsername if set, else username, else the old key. Null records are
     * dropped, and when two records claim one name the first in the loaded map's order is kept.
     */
    private static Map<String, PlayerCredential> reindexCredentialsByExactUsername(
            Map<String, PlayerCredential> loaded) {
        Map<String, PlayerCredential> reindexed = new LinkedHashMap<>();
        for (Map.Entry<String, PlayerCredential> entry : loaded.entrySet()) {
            PlayerCredential credential = entry.getValue();
            if (credential == null) continue;
            String exactUsername = credential.canonicalUsername;
            if (exactUsername == null || exactUsername.isEmpty()) exactUsername = credential.username;
            if (exactUsername == null || exactUsername.isEmpty()) exactUsername = entry.getKey();

            PlayerCredential duplicate = reindexed.putIfAbsent(usernameKey(exactUsername), credential);
            if (duplicate != null && duplicate != credential) {
                CysaVexMod.LOGGER.error(
                        "Duplicate credential records claim the exact username '{}'; keeping the first record.",
                        exactUsername);
            }
        }
        return reindexed;
    }

    /**
     * A lockoutStart of 0 means the account is not locked out.
     */
    public static class FailedAttemptData {
        public int attempts;
        public long lastAttempt;
        public long lockoutStart;

        public FailedAttemptData(int attempts, long lastAttempt) {
            this.attempts = attempts;
            this.lastAttempt = lastAttempt;
            this.lockoutStart = 0;
        }

        public boolean hasExpired() {
            // 600000 ms is 10 minutes since the last wrong attempt.
            return System.currentTimeMillis() - lastAttempt > 600000; // 10 minutes
        }

        public boolean isLockedOut() {
            if (lockoutStart == 0)
                return false;
            // With lockoutTimeSeconds 300, the lockout lasts while less than 300000 ms have passed
            // since lockoutStart.
            long lockoutMs = AuthConfig.SERVER.lockoutTimeSeconds.get() * 1000L;
            return System.currentTimeMillis() - lockoutStart < lockoutMs;
        }

        public long getRemainingLockoutSeconds() {
            if (!isLockedOut())
                return 0;
            long lockoutMs = AuthConfig.SERVER.lockoutTimeSeconds.get() * 1000L;
            long elapsed = System.currentTimeMillis() - lockoutStart;
            // Integer division rounds down: 299500 ms left reports 299 seconds, and the last
            // second still locked reports 0.
            return (lockoutMs - elapsed) / 1000;
        }
    }

    /**
     * success and message are read by callers; message is null on a successful registration.
     */
    public static class RegistrationResult {
        public final boolean success;
        public final String message;

        public RegistrationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    public static class LoginResult {
        public final boolean success;
        public final String message;
        /**
         * True only for lockout results, both an existing lockout and the wrong password that
         * starts one.
         */
        public final boolean shouldKick;

        public LoginResult(boolean success, String message, boolean shouldKick) {
            this.success = success;
            this.message = message;
            this.shouldKick = shouldKick;
        }
    }

    /**
     * Unlike the other results, a successful change also carries a message, the configured
     * confirmation.
     */
    public static class ChangePasswordResult {
        public final boolean success;
        public final String message;

        public ChangePasswordResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }
}
