/*
 * Exercises the credential store returned by CysaVexMod.getCredentialManager(). It covers password
 * rules read from AuthConfig.SERVER, lockout after repeated wrong passwords, binding of an account
 * to its exact name and UUID, and login tokens. It also checks how loadCredentials treats an
 * old-format file and an unreadable one. managers() fetches the manager before each test, and the
 * credentials.json it reads and writes sits in the data directory TestHost provides. Config values
 * such as maxLoginAttempts are changed part way through a test, and the very next call is expected
 * to obey them.
 */
package com.cysavex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavex.CysaVexMod;
import com.cysavex.TestHost;
import com.cysavex.config.AuthConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import launcher.Launcher;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CredentialManagerTest extends TestHost {
    /**
     * The UUID Alice's account is registered under; the tests expect a login or token check with
     * any other UUID to be refused.
     */
    private static final UUID ALICE = Launcher.offlineProfile("Alice").getId();
    private CredentialManager credentials;

    @BeforeEach
    void managers() {
        credentials = CysaVexMod.getCredentialManager();
    }

    @Test
    void passwordsAreValidatedByTheConfiguredRules() {
        // The rules are expected to be checked in this order. First come the length bounds: 3
        // characters is under the minimum of 6, and 33 is over the maximum of 32. Then comes the
        // number rule, then the special-character rule. "abcdefg1" passes the number rule, so it
        // reaches the special-character one.
        assertEquals("§cPassword must be at least 6 characters!", credentials.register("Alice", "abc", ALICE).message);
        assertEquals("§cPassword cannot exceed 32 characters!", credentials.register("Alice", "a".repeat(33), ALICE).message);
        // The manager was fetched before this flag changed, so the expected message shows the rule
        // is consulted on each register call.
        AuthConfig.SERVER.requireNumber.set(true);
        assertEquals("§cPassword must contain at least one number!", credentials.register("Alice", "abcdefg", ALICE).message);
        AuthConfig.SERVER.requireSpecialChar.set(true);
        assertEquals("§cPassword must contain at least one special character!",
                credentials.register("Alice", "abcdefg1", ALICE).message);
        // Registration succeeds once every rule passes. A second registration of the same name is
        // refused with a pointer to /login instead of replacing the account.
        assertTrue(credentials.register("Alice", "abcdef1!", ALICE).success);
        assertEquals("§cYou are already registered! Use /login instead.",
                credentials.register("Alice", "abcdef1!", ALICE).message);
    }

    @Test
    void wrongPasswordsLockTheAccountAfterMaxLoginAttempts() {
        // With a limit of 2, the first wrong password reports 1 attempt left and no kick. The
        // second locks the account for 300 seconds and sets shouldKick.
        AuthConfig.SERVER.maxLoginAttempts.set(2);
        credentials.register("Alice", "secret1", ALICE);
        // Bob has no account, so login reports that rather than a wrong password.
        assertEquals("§cYou are not registered! Use /register <password> <password>",
                credentials.login("Bob", "secret1", null, ALICE).message);

        CredentialManager.LoginResult first = credentials.login("Alice", "wrong", null, ALICE);
        assertEquals("§cWrong password! 1 attempts remaining.", first.message);
        assertFalse(first.shouldKick);
        CredentialManager.LoginResult second = credentials.login("Alice", "wrong", null, ALICE);
        assertEquals("§cWrong password! Account locked for 300 seconds.", second.message);
        assertTrue(second.shouldKick);
        CredentialManager.LoginResult locked = credentials.login("Alice", "secret1", null, ALICE);
        assertFalse(locked.success);
        // The pattern accepts 299 or 300 because the wait is counted down from the moment of
        // locking, and a second may pass between the two calls.
        assertTrue(locked.message.matches("§cToo many failed attempts\\. Please wait (299|300) seconds\\."));

        // clearFailedAttempts lifts the lock. The successful login then records the given IP,
        // which getLastIP returns.
        credentials.clearFailedAttempts("Alice");
        assertTrue(credentials.login("Alice", "secret1", "127.0.0.1", ALICE).success);
        assertEquals("127.0.0.1", credentials.getLastIP("Alice"));

        // With the limit lowered to 1, a single wrong password locks the account, so the correct
        // password fails right after.
        AuthConfig.SERVER.maxLoginAttempts.set(1);
        credentials.login("Alice", "wrong", null, ALICE);
        assertFalse(credentials.login("Alice", "secret1", null, ALICE).success);
    }

    @Test
    void anAccountIsBoundToItsExactNameAndUuid() {
        credentials.register("Alice", "secret1", ALICE);
        UUID other = UUID.randomUUID();
        // The right password under another UUID gets a message about the account being bound
        // elsewhere, not a password error.
        assertTrue(credentials.login("Alice", "secret1", null, other).message.contains("bound to a different"));
        // Names are matched case-sensitively: "alice" neither logs in nor counts as registered.
        assertFalse(credentials.login("alice", "secret1", null, ALICE).success);
        assertFalse(credentials.isRegistered("alice"));

        // A token verifies only with the exact string and the bound UUID. invalidateToken ends it,
        // and a name without an account gets no token (null).
        String token = credentials.generateAndStoreToken("Alice");
        assertFalse(credentials.verifyToken("Alice", token, other));
        assertFalse(credentials.verifyToken("Alice", token + "x", ALICE));
        assertTrue(credentials.verifyToken("Alice", token, ALICE));
        credentials.invalidateToken("Alice");
        assertFalse(credentials.verifyToken("Alice", token, ALICE));
        assertNull(credentials.generateAndStoreToken("Nobody"));
    }

    @Test
    void oldFormatCredentialsAreBackedUpAndWiped() throws Exception {
        // An entry marked formatVersion 1 is copied whole to credentials_v1_backup.json. The live
        // file is rewritten as an empty JSON object, so the Old account is gone after loading.
        Path file = TestHost.dataDir().resolve("credentials.json");
        Files.writeString(file, "{\"Old\": {\"username\": \"Old\", \"hashedPassword\": \"h\", \"salt\": \"s\","
                + " \"formatVersion\": 1}}", StandardCharsets.UTF_8);
        credentials.loadCredentials();
        assertFalse(credentials.isRegistered("Old"));
        assertTrue(Files.readString(TestHost.dataDir().resolve("credentials_v1_backup.json")).contains("\"Old\""));
        assertEquals("{}", Files.readString(file).trim());
    }

    @Test
    void anUnreadableCredentialsFileStopsTheLoadAndIsKept() throws Exception {
        credentials.register("Alice", "secret1", ALICE);
        Path file = TestHost.dataDir().resolve("credentials.json");
        // Both a truncated object and an empty file make loadCredentials throw
        // IllegalStateException. Alice, already in memory, stays registered, and the file's text
        // is left exactly as written.
        for (String partlyWritten : new String[] {"{\"Bob\": {\"username\": \"Bob\", \"hashedPassword\"", ""}) {
            Files.writeString(file, partlyWritten, StandardCharsets.UTF_8);
            assertThrows(IllegalStateException.class, credentials::loadCredentials);
            assertTrue(credentials.isRegistered("Alice"));
            assertEquals(partlyWritten, Files.readString(file));
        }
    }
}
