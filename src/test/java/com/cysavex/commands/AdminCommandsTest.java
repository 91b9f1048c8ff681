/*
 * Runs auth_admin from the console and from a player, then reads what each was sent. It covers the
 * permission gate, password reset, listing, account info, unregistering and reload. It also covers
 * forced login and logout with their error replies, and how the last login time is worded.
 */
package com.cysavex.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavex.CysaVexMod;
import com.cysavex.TestHost;

import java.nio.file.Files;

import launcher.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends TestHost {
    /**
     * Matches by substring, so a message counts if any console line contains it.
     */
    private boolean consoleSaw(String text) {
        return server.consoleSeen.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void onlyLevelFourMayUseAuthAdmin() {
        ServerPlayer alice = registered(server, "Alice");
        command(alice, "/auth_admin list");
        assertTrue(saw(alice, "message: Unknown or incomplete command"));
        server.getPlayerList().op(alice.getGameProfile());
        command(alice, "/auth_admin list");
        assertTrue(saw(alice, "§7- §fAlice: §aLogged In"));
    }

    @Test
    void accountsAreResetUnregisteredListedAndShown() {
        ServerPlayer alice = registered(server, "Alice");
        // A token made before the reset must stop verifying after it.
        String token = CysaVexMod.getCredentialManager().generateAndStoreToken("Alice");
        ServerPlayer bob = registered(server, "Bob");
        // Carl joins without registering, so list shows him as not registered.
        Launcher.join(server, "Carl");

        console(server, "/auth_admin resetpassword Nobody pass123");
        assertTrue(consoleSaw("§cPlayer Nobody is not registered!"));
        console(server, "/auth_admin resetpassword Alice pass123");
        assertTrue(consoleSaw("§aPassword reset for Alice!") && saw(alice, "Your password has been reset"));
        assertFalse(CysaVexMod.getCredentialManager().verifyToken("Alice", token, alice.getUUID()));

        console(server, "/auth_admin list");
        assertTrue(consoleSaw("§7- §fBob: §aLogged In") && consoleSaw("§7- §fCarl: §cNot Registered"));
        console(server, "/auth_admin info Alice");
        // The info lines arrive as one message joined by line breaks; a fresh login reads Just now
        // and no recorded IP reads Unknown.
        assertTrue(consoleSaw("§e--- Player Info: Alice ---\n§7Registered: §aYes\n§7Online: §aYes\n"
                + "§7Authenticated: §aYes\n§7Last IP: §fUnknown\n§7Last Login: §fJust now"));
        console(server, "/auth_admin info Carl");
        assertTrue(consoleSaw("§cPlayer Carl is not registered!"));

        console(server, "/auth_admin unregister Nobody");
        console(server, "/auth_admin unregister Bob");
        assertTrue(consoleSaw("§aPlayer Bob has been unregistered!"));
        // Unregistering an online player also kicks him with this message.
        assertTrue(saw(bob, "kicked: §cYour account has been unregistered."));
        assertFalse(CysaVexMod.getCredentialManager().isRegistered("Bob"));
        console(server, "/auth_admin reload");
        assertTrue(consoleSaw("§aAuthentication system reloaded!"));
    }

    @Test
    void sessionsAreForcedInAndOut() {
        console(server, "/auth_admin forcelogin Nobody");
        console(server, "/auth_admin forcelogout Nobody");
        // Both commands answer an offline name with the same line, so it must appear exactly
        // twice.
        assertTrue(server.consoleSeen.stream().filter(line -> line.equals("§cPlayer Nobody is not online!")).count() == 2);

        ServerPlayer carl = Launcher.join(server, "Carl");
        // A player who is still pending cannot be forced out.
        console(server, "/auth_admin forcelogout Carl");
        assertTrue(consoleSaw("§cPlayer Carl is not logged in!"));
        console(server, "/auth_admin forcelogin Carl");
        assertTrue(consoleSaw("§aForce logged in Carl!") && saw(carl, "title: §a§lForce Login"));
        untilPlaying(carl);
        // A second forcelogin on a player who is already playing is refused.
        console(server, "/auth_admin forcelogin Carl");
        assertTrue(consoleSaw("§cPlayer Carl is already logged in!"));

        console(server, "/auth_admin forcelogout Carl");
        // Forced logout puts the player back to pending and shows the register prompt.
        assertTrue(consoleSaw("§aForce logged out Carl!") && saw(carl, "subtitle: §eUse /register"));
        assertTrue(CysaVexMod.getSessionManager().isUnauthenticated(carl.getUUID()));
        // The spectator freeze shows only after the next server tick, not during the command
        // itself.
        server.tickServer();
        assertTrue(carl.isSpectator());
    }

    @Test
    void lastLoginIsShownInTheLargestWholeUnit() throws Exception {
        long now = System.currentTimeMillis();
        StringBuilder json = new StringBuilder("{");
        String[] names = {"Days", "Hours", "Minutes", "Never"};
        // Each gap is a whole number of units plus 5000 ms, so the largest whole units are 2 days,
        // 3 hours and 5 minutes. The last entry gets a lastLogin of 0, which must read Never.
        long[] ago = {2 * 86400000L + 5000, 3 * 3600000L + 5000, 5 * 60000L + 5000, now};
        for (int i = 0; i < names.length; i++) {
            json.append(i > 0 ? "," : "").append('"').append(names[i]).append("\": {\"username\": \"").append(names[i])
                    .append("\", \"hashedPassword\": \"h\", \"salt\": \"s\", \"formatVersion\": 2, \"lastLogin\": ")
                    .append(now - ago[i]).append('}');
        }
        // The records are written straight to the file and picked up by reload.
        Files.writeString(dataDir().resolve("credentials.json"), json.append('}'));
        console(server, "/auth_admin reload");
        for (String name : names) {
            console(server, "/auth_admin info " + name);
        }
        assertTrue(consoleSaw("Last Login: §f2 days ago") && consoleSaw("Last Login: §f3 hours ago"));
        assertTrue(consoleSaw("Last Login: §f5 minutes ago") && consoleSaw("Last Login: §fNever"));
    }
}
