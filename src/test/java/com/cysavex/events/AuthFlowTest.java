/*
 * Runs whole join, command and quit sequences against TestHost's server and checks what each
 * player was shown, such as messages, titles, action bars, teleports and kicks, through saw().
 * Players join through Launcher, wait in flying spectator mode, and return to normal play after
 * /register or /login, a grace-period countdown and a teleport back. tickUntil advances the server
 * until a condition holds, for results that only appear some ticks after a command. Other tests
 * cover the login timeout, lockout kicks, pending players who quit or are caught by a server stop,
 * and removal of tagged armor stands.
 */
package com.cysavex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavex.CysaVexMod;
import com.cysavex.TestHost;
import com.cysavex.config.AuthConfig;
import com.cysavex.data.SessionManager;

import java.nio.file.Files;

import launcher.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class AuthFlowTest extends TestHost {
    /**
     * Key in a player's persistent data that stays while a restriction is unfinished, even after
     * the player leaves or the server stops. It is gone once the player is returned after login.
     */
    private static final String RESTRICTION_RECORD = "solsauthlogin:restriction_state";

    private static SessionManager sessions() {
        return CysaVexMod.getSessionManager();
    }

    @Test
    void aJoiningPlayerIsFrozenAtTheAuthSpawnAndPrompted() {
        // With useWorldSpawn off, the new player is placed at x 0.5, y 100 in flying spectator
        // mode. Alice has no account, so she gets the register prompt.
        AuthConfig.SERVER.useWorldSpawn.set(false);
        ServerPlayer alice = Launcher.join(server, "Alice");
        assertTrue(sessions().isUnauthenticated(alice.getUUID()));
        assertTrue(alice.isSpectator() && alice.getAbilities().flying);
        assertEquals(0.5, alice.getX());
        assertEquals(100, alice.getY());
        assertTrue(saw(alice, "message: §6Welcome! Please register") && saw(alice, "title: §e§lWelcome!"));

        // With requireClientMod on, Carl is kicked for lacking the client mod and is left without
        // a pending session.
        AuthConfig.SERVER.requireClientMod.set(true);
        ServerPlayer carl = Launcher.join(server, "Carl");
        assertTrue(saw(carl, "kicked: §cThis server requires Sol's AuthLogin mod on your client."));
        assertNull(sessions().getPendingSession(carl.getUUID()));
    }

    @Test
    void aCaseVariantOfAnAuthenticatedNameIsRefused() {
        // registered() leaves Alice logged in, and a join as ALICE is then kicked by the
        // case-insensitive name check.
        registered(server, "Alice");
        ServerPlayer variant = Launcher.join(server, "ALICE");
        assertTrue(saw(variant, "kicked: §cAnother player is already logged in with this username!"));
    }

    @Test
    void registeringLogsInAndReturnsThePlayerToWhereItStood() throws Exception {
        // With a 2-second grace period, the mismatched pair is reported at once. The too-short
        // password and the success appear only after ticking. The countdown shows 1s, then the
        // player is teleported back to the overworld at 0.5, 64, 0.5.
        AuthConfig.SERVER.gracePeriodSeconds.set(2);
        ServerPlayer alice = Launcher.join(server, "Alice");
        command(alice, "/register secret1 secret2");
        assertTrue(saw(alice, "message: §cPasswords do not match!"));
        command(alice, "/register abc abc");
        tickUntil(server, () -> saw(alice, "at least 6 characters"));
        command(alice, "/register secret1 secret1");
        untilPlaying(alice);

        assertTrue(saw(alice, "Registration successful! You are now logged in. Teleporting in 2 seconds"));
        assertTrue(saw(alice, "title: §a§lWelcome!") && saw(alice, "action bar: §eTeleporting to your last location in §f1s"));
        assertTrue(saw(alice, "teleport: minecraft:overworld 0.50 64.00 0.50") && saw(alice, "message: §aYou have been returned"));
        // After the return the player is in survival, not flying, with the default walking speed
        // of 0.1, so the freeze has been undone.
        assertEquals(GameType.SURVIVAL, alice.gameMode.getGameModeForPlayer());
        assertFalse(alice.getAbilities().flying);
        assertEquals(0.1F, alice.getAbilities().getWalkingSpeed());
        // credentials.json may appear some ticks after registration, so the test waits for the
        // file before looking for Alice in it.
        tickUntil(server, () -> Files.exists(dataDir().resolve("credentials.json")));
        assertTrue(Files.readString(dataDir().resolve("credentials.json")).contains("\"Alice\""));
    }

    @Test
    void wrongPasswordsLockTheAccountAndKick() {
        // Alice is registered and then removed so she can rejoin as a pending player. Bob, without
        // an account, is told he is not registered.
        registered(server, "Alice");
        server.getPlayerList().remove(server.getPlayerList().getPlayerByName("Alice"));
        AuthConfig.SERVER.maxLoginAttempts.set(2);
        ServerPlayer bob = Launcher.join(server, "Bob");
        command(bob, "/login secret1");
        tickUntil(server, () -> saw(bob, "§cYou are not registered!"));

        ServerPlayer alice = Launcher.join(server, "Alice");
        assertTrue(saw(alice, "message: §6Welcome back! Please login"));
        command(alice, "/login wrong");
        tickUntil(server, () -> saw(alice, "§cWrong password! 1 attempts remaining."));
        // The second of two allowed wrong passwords shows the 300-second lock and kicks. Rejoining
        // within that time leaves Alice pending even with the right password.
        command(alice, "/login wrong");
        tickUntil(server, () -> saw(alice, "kicked: §cToo many failed login attempts."));
        assertTrue(saw(alice, "§cWrong password! Account locked for 300 seconds."));

        ServerPlayer again = Launcher.join(server, "Alice");
        command(again, "/login secret1");
        tickUntil(server, () -> saw(again, "§cToo many failed attempts. Please wait"));
        assertTrue(sessions().isUnauthenticated(again.getUUID()));
    }

    @Test
    void changingThePasswordNeedsLoginAMatchAndTheOldPassword() {
        // /change_password is refused before login. After login the checks run in this order: the
        // two new passwords must match (reported at once), then the old password must be right
        // (reported later), then success. Afterwards only the new password logs in.
        ServerPlayer pending = Launcher.join(server, "Bob");
        command(pending, "/change_password a bbbbbb bbbbbb");
        assertTrue(saw(pending, "§cYou must login first!"));

        ServerPlayer alice = registered(server, "Alice");
        command(alice, "/change_password secret1 newpass1 newpass2");
        assertTrue(saw(alice, "§cNew passwords do not match!"));
        command(alice, "/change_password wrong newpass1 newpass1");
        tickUntil(server, () -> saw(alice, "§cCurrent password is incorrect!"));
        command(alice, "/change_password secret1 newpass1 newpass1");
        tickUntil(server, () -> saw(alice, "§aPassword changed successfully!"));
        assertTrue(CysaVexMod.getCredentialManager().login("Alice", "newpass1", null, alice.getUUID()).success);

        // A change whose result finds the player gone still ends the old token.
        String token = CysaVexMod.getCredentialManager().generateAndStoreToken("Alice");
        assertTrue(CysaVexMod.getCredentialManager().changePassword("Alice", "newpass1", "newpass2").success);
        assertFalse(CysaVexMod.getCredentialManager().verifyToken("Alice", token, alice.getUUID()));
    }

    @Test
    void aPendingPlayerIsKickedAfterTheLoginTimeout() {
        // With a one-second timeout, ticking alone removes pending Bob with the timeout kick
        // message.
        AuthConfig.SERVER.loginTimeoutSeconds.set(1);
        ServerPlayer bob = Launcher.join(server, "Bob");
        tickUntil(server, () -> !server.getPlayerList().getPlayers().contains(bob));
        assertTrue(saw(bob, "kicked: §cKicked: Login timeout exceeded."));
    }

    @Test
    void aPlayerWhoLeavesWhilePendingIsReturnedAfterLoginOnTheNextJoin() {
        // Alice quits while in the nether at (10, 70, 10) and then rejoins as a pending player at
        // y 64. Quitting while pending puts her back in survival but keeps the restriction record
        // and the saved x of 10. The next join is therefore restricted again. After /login it
        // returns her to the nether at x 10 and clears both the record and the saved position.
        ServerPlayer alice = registered(server, "Alice");
        alice.teleportTo(server.getLevel("minecraft:the_nether"), 10, 70, 10, 0, 0);
        server.getPlayerList().remove(alice);

        ServerPlayer pending = Launcher.join(server, "Alice");
        assertEquals(64, pending.getY());
        server.getPlayerList().remove(pending);
        assertEquals(GameType.SURVIVAL, pending.gameMode.getGameModeForPlayer());
        assertTrue(pending.getPersistentData().contains(RESTRICTION_RECORD));
        assertEquals(10, sessions().getOriginalPosition(pending.getUUID()).x);

        ServerPlayer back = Launcher.join(server, "Alice");
        assertTrue(back.isSpectator());
        command(back, "/login secret1");
        untilPlaying(back);
        assertEquals("minecraft:the_nether", back.serverLevel().dimension().location().toString());
        assertEquals(10, back.getX());
        assertEquals(GameType.SURVIVAL, back.gameMode.getGameModeForPlayer());
        assertFalse(back.getPersistentData().contains(RESTRICTION_RECORD));
        assertNull(sessions().getOriginalPosition(back.getUUID()));
    }

    @Test
    void stoppingTheServerRestoresPendingPlayersAndKeepsCredentials() throws Exception {
        registered(server, "Alice");
        ServerPlayer bob = Launcher.join(server, "Bob");
        // Stopping the server puts pending Bob back in survival while keeping his restriction
        // record. Alice's account is on disk and is loaded by the new server.
        Launcher.stopServer(server);
        assertEquals(GameType.SURVIVAL, bob.gameMode.getGameModeForPlayer());
        assertTrue(bob.getPersistentData().contains(RESTRICTION_RECORD));
        assertTrue(Files.readString(dataDir().resolve("credentials.json")).contains("\"Alice\""));

        server = Launcher.startServer(new MinecraftServer(true));
        assertTrue(CysaVexMod.getCredentialManager().isRegistered("Alice"));
    }

    @Test
    void taggedArmorStandsAreRemovedOnServerStartAndLogout() {
        // The server is rebuilt so armor stands can be placed before it starts. At start only the
        // stand tagged solsauth_camera_anchor is removed. A tagged stand added later is removed
        // when Bob leaves.
        Launcher.stopServer(server);
        server = new MinecraftServer(true);
        ArmorStand anchor = new ArmorStand(server.getLevel("minecraft:the_nether"));
        anchor.getTags().add("solsauth_camera_anchor");
        ArmorStand plain = new ArmorStand(server.overworld());
        server.getLevel("minecraft:the_nether").addFreshEntity(anchor);
        server.overworld().addFreshEntity(plain);
        Launcher.startServer(server);
        assertTrue(anchor.isRemoved());
        assertFalse(plain.isRemoved());

        ServerPlayer bob = Launcher.join(server, "Bob");
        ArmorStand later = new ArmorStand(server.overworld());
        later.getTags().add("solsauth_camera_anchor");
        server.overworld().addFreshEntity(later);
        server.getPlayerList().remove(bob);
        assertTrue(later.isRemoved());
    }
}
