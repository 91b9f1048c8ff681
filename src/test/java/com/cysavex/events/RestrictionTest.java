/*
 * Checks that a player who joined but has not authenticated can do nothing else. Non-auth commands
 * are blocked, chat is refused, and each world action Launcher.act simulates fails, including an
 * attack aimed at the pending player. Auth commands pass whether namespaced, in mixed case or
 * posted straight on the NeoForge command event. An operator in the grace period may switch only
 * to spectator, and keeps it after the return.
 */
package com.cysavex.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavex.CysaVexMod;
import com.cysavex.TestHost;
import com.cysavex.config.AuthConfig;

import launcher.Launcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import org.junit.jupiter.api.Test;

class RestrictionTest extends TestHost {
    private static final String BLOCKED = "message: §cYou must login first!";

    @Test
    void aPendingPlayerCanDoNothingButAuthenticate() {
        ServerPlayer alice = Launcher.join(server, "Alice");
        ServerPlayer bob = Launcher.join(server, "Bob");
        command(bob, "/gamemode creative");
        assertTrue(saw(bob, BLOCKED));
        assertFalse(Launcher.chat(bob, "hello"));
        assertTrue(saw(bob, "message: §cYou must authenticate before chatting!"));
        // Each action by pending Bob toward Alice must be refused. The action name is the
        // assertion message, so a failure names the action.
        for (String action : new String[] {"break", "place", "use", "hit", "useitem", "interact", "attack", "hurt",
                "die", "pickup", "drop", "open"}) {
            assertFalse(Launcher.act(bob, action, alice), action);
        }
        // An attack aimed at pending Bob is refused as well, and the chest Bob tried to open is
        // reported closed.
        assertFalse(Launcher.act(alice, "attack", bob));
        assertTrue(saw(bob, "container closed: chest"));

        // One tick puts the moved, sneaking, sprinting Bob back at x 0.5 with both flags cleared.
        // The action bar then shows 179 or 180 seconds left, depending on when it is sent.
        bob.moveTo(20, 64, 20, 0, 0);
        bob.setShiftKeyDown(true);
        bob.setSprinting(true);
        server.tickServer();
        assertEquals(0.5, bob.getX());
        assertFalse(bob.isShiftKeyDown() || bob.isSprinting());
        tickUntil(server, () -> saw(bob, "action bar: §eRegister required! §f"));
        assertTrue(bob.seen.stream().anyMatch(line -> line.matches(".*§f(179|180)s remaining.*")));
    }

    @Test
    void namespacedMixedCaseAndSlashedAuthCommandsPass() {
        ServerPlayer bob = Launcher.join(server, "Bob");
        // The namespaced REGISTER and the mixed-case /Reg are not blocked, nor is /login posted
        // directly on the event bus. The namespaced mixed-case minecraft:Tp still is.
        command(bob, "/solsauthlogin:REGISTER abc");
        command(bob, "/Reg x");
        assertFalse(saw(bob, BLOCKED));
        CommandEvent event = new CommandEvent(server.getCommands().getDispatcher()
                .parse("/login x", bob.createCommandSourceStack()));
        assertFalse(NeoForge.EVENT_BUS.post(event).isCanceled());
        command(bob, "/minecraft:Tp 1 2 3");
        assertTrue(saw(bob, BLOCKED));
    }

    @Test
    void anOperatorMayStayInSpectatorFromTheGracePeriod() {
        // An opped Alice in a 2-second grace period may set herself to spectator but not creative,
        // and still cannot chat. Once play resumes she stays in spectator with walking speed 0.1,
        // and chat works.
        AuthConfig.SERVER.gracePeriodSeconds.set(2);
        server.getPlayerList().op(Launcher.offlineProfile("Alice"));
        ServerPlayer alice = Launcher.join(server, "Alice");
        command(alice, "/register secret1 secret1");
        tickUntil(server, () -> CysaVexMod.getSessionManager().isInGracePeriod(alice.getUUID()));
        command(alice, "/gamemode creative");
        assertTrue(saw(alice, BLOCKED));
        command(alice, "/gamemode spectator @s");
        assertTrue(saw(alice, "message: Set own game mode to spectator"));
        assertFalse(Launcher.chat(alice, "hi"));
        untilPlaying(alice);
        assertEquals(GameType.SPECTATOR, alice.gameMode.getGameModeForPlayer());
        assertEquals(0.1F, alice.getAbilities().getWalkingSpeed());
        assertTrue(Launcher.chat(alice, "hi"));
    }
}
