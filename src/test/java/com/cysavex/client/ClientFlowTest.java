/*
 * Drives a modded client through the launcher's LocalClient and the shared Minecraft instance,
 * against a server with requireClientMod turned on. The tests check that a registering client
 * stores its token and logs in with it on the next join, and that a wrong token leaves the player
 * pending. They also check that the client is locked while pending and replays one held-back mod
 * screen, and that a singleplayer owner skips login unless enableInSingleplayer is set.
 */
package com.cysavex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavex.CysaVexMod;
import com.cysavex.TestHost;
import com.cysavex.config.AuthConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import launcher.Launcher;
import launcher.LocalClient;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientFlowTest extends TestHost {
    /**
     * One client instance serves the whole run, so a test that changes its camera must set it
     * back.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();

    @BeforeEach
    void requireTheClientMod() {
        // This runs after TestHost's setup, which turned the setting off, so it turns it back on
        // for these tests.
        AuthConfig.SERVER.requireClientMod.set(true);
    }

    private boolean pending(ServerPlayer player) {
        return CysaVexMod.getSessionManager().isUnauthenticated(player.getUUID());
    }

    /**
     * Removes the player from the list and ticks once so the leave is handled, then joins again
     * under the same name.
     */
    private ServerPlayer reconnect(ServerPlayer player) {
        server.getPlayerList().remove(player);
        Launcher.tick(server);
        return LocalClient.connect(server, player.getName().getString());
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            Launcher.tick(server);
        }
    }

    @Test
    void aModdedClientStoresTheTokenItIsGiven() throws Exception {
        ServerPlayer alice = LocalClient.connect(server, "Alice");
        command(alice, "/register secret1 secret1");
        untilPlaying(alice);
        Path tokens = dataDir().resolve("client_tokens.json");
        tickUntil(server, () -> Files.exists(tokens));
        // The file must record the server as "localhost" and the name, and the later lookup with
        // "LOCALHOST" shows that the server key ignores case.
        assertTrue(Files.readString(tokens).contains("\"localhost\"") && Files.readString(tokens).contains("\"Alice\""));
        String token = ClientTokenManager.getToken("LOCALHOST", "Alice");
        assertTrue(CysaVexMod.getCredentialManager().verifyToken("Alice", token, alice.getUUID()));
    }

    @Test
    void theStoredTokenLogsTheClientInOnItsNextJoinAndAWrongOneDoesNot() {
        ServerPlayer alice = LocalClient.connect(server, "Alice");
        command(alice, "/register secret1 secret1");
        untilPlaying(alice);
        // Moving to the nether at x 10 gives a spot whose restore can be checked after the
        // reconnect.
        alice.teleportTo(server.getLevel("minecraft:the_nether"), 10, 70, 10, 0, 0);

        ServerPlayer back = reconnect(alice);
        // On rejoin the player is frozen as a spectator until the token is checked.
        assertTrue(back.isSpectator());
        untilPlaying(back);
        assertTrue(saw(back, "message: §a§lAuto-Login: §fToken verified!") && saw(back, "title: §a§lWelcome Back!"));
        assertEquals(10, back.getX());
        // The game mode from before the freeze comes back.
        assertEquals(GameType.SURVIVAL, back.gameMode.getGameModeForPlayer());
        ticks(1);
        // Once playing, the camera can be changed freely, unlike while pending.
        CLIENT.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        ticks(1);
        assertEquals(CameraType.THIRD_PERSON_BACK, CLIENT.options.getCameraType());

        // Overwriting the stored token makes the next join fail verification, so the player stays
        // pending and gets the password prompt instead.
        ClientTokenManager.setToken(LocalClient.SERVER_ADDRESS, "Alice", "wrong");
        ServerPlayer refused = reconnect(back);
        ticks(40);
        assertTrue(pending(refused) && saw(refused, "message: §6Welcome back! Please login"));
        // Resets the shared client's camera for later tests.
        CLIENT.options.setCameraType(CameraType.FIRST_PERSON);
    }

    @Test
    void theClientIsLockedWhilePendingAndTheFirstHeldBackModScreenReopensOnce() {
        ServerPlayer bob = LocalClient.connect(server, "Bob");
        ticks(1);
        CLIENT.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        // Two presses queue two clicks; the check below shows both were swallowed.
        CLIENT.options.keyInventory.press();
        CLIENT.options.keyInventory.press();
        ticks(1);
        // The third-person choice was reset to first person while pending.
        assertEquals(CameraType.FIRST_PERSON, CLIENT.options.getCameraType());
        assertFalse(CLIENT.options.keyInventory.consumeClick() || CLIENT.options.keyInventory.isDown());

        // Only the first mod screen is held back: the second is dropped, a container screen is
        // refused outright, and a vanilla screen opens normally.
        Screen first = new Launcher.ModScreen();
        CLIENT.setScreen(first);
        CLIENT.setScreen(new Launcher.ModScreen());
        CLIENT.setScreen(new AbstractContainerScreen<>());
        assertNull(CLIENT.screen);
        Screen vanilla = new Screen();
        CLIENT.setScreen(vanilla);
        assertSame(vanilla, CLIENT.screen);

        command(bob, "/register secret1 secret1");
        untilPlaying(bob);
        // After login, the first held-back screen is the one that reopens.
        tickUntil(server, () -> CLIENT.screen == first);

        // Closing it and cycling logout and login must not bring it back, since it is replayed
        // only once.
        CLIENT.setScreen(null);
        console(server, "/auth_admin forcelogout Bob");
        ticks(1);
        console(server, "/auth_admin forcelogin Bob");
        untilPlaying(bob);
        ticks(2);
        assertNotSame(first, CLIENT.screen);
    }

    @Test
    void theSinglePlayerOwnerSkipsAuthenticationUnlessItIsEnabled() {
        // A non-dedicated server stands for a singleplayer world: Owner, joining through the local
        // client, skips login, while Bob, joining through Launcher.join, is pending.
        Launcher.stopServer(server);
        server = start(false);
        // start reloads configs, so this setting from TestHost's setup has to be applied again.
        AuthConfig.SERVER.requireClientMod.set(false);
        ServerPlayer owner = LocalClient.connect(server, "Owner");
        assertFalse(pending(owner) || owner.isSpectator());
        assertTrue(pending(Launcher.join(server, "Bob")));
        owner.teleportTo(server.getLevel("minecraft:the_nether"), 10, 70, 10, 0, 0);

        // With the switch on, the owner is gated like any other player.
        AuthConfig.SERVER.enableInSingleplayer.set(true);
        ServerPlayer gated = reconnect(owner);
        assertTrue(pending(gated) && gated.isSpectator());
        // Turning it off again must let the owner straight through, restore the nether spot, clear
        // the restriction tag and drop the saved return position.
        AuthConfig.SERVER.enableInSingleplayer.set(false);
        ServerPlayer restored = reconnect(gated);
        assertFalse(pending(restored) || restored.isSpectator());
        assertEquals("minecraft:the_nether", restored.serverLevel().dimension().location().toString());
        assertFalse(restored.getPersistentData().contains("solsauthlogin:restriction_state"));
        assertNull(CysaVexMod.getSessionManager().getOriginalPosition(restored.getUUID()));
    }
}
