/*
 * Drives SessionManager through a session's lifecycle: pending session, authentication, grace
 * period, logout, and the return position kept on disk until acknowledged. The players are built
 * directly with ServerPlayer rather than joined. Each step needs the id handed out by the one
 * before: the sessionId from createPendingSession, then the value authenticate returns. A stale id
 * is refused. New SessionManager instances run through init and shutdown against the same server
 * show what survives a restart, with return_positions.json kept in TestHost's data directory.
 */
package com.cysavex.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysavex.CysaVexMod;
import com.cysavex.TestHost;

import java.util.UUID;

import launcher.Launcher;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionManagerTest extends TestHost {
    private SessionManager sessions;

    @BeforeEach
    void managers() {
        sessions = CysaVexMod.getSessionManager();
    }

    /**
     * Every helper player stands in the nether at (x, 70, -3) with yaw 90 and pitch 10. This lets
     * the saved return position be told apart from the overworld spot used later.
     */
    private ServerPlayer player(String name, double x) {
        ServerPlayer player = new ServerPlayer(server.overworld(), Launcher.offlineProfile(name));
        player.teleportTo(server.getLevel("minecraft:the_nether"), x, 70, -3, 90, 10);
        return player;
    }

    @Test
    void staleSessionIdsAreRefused() {
        ServerPlayer player = player("Sam", 10);
        UUID id = player.getUUID();
        // A second pending session for the same player gets a new sessionId. getTimeoutRemaining
        // reads 180 seconds straight after creation.
        assertTrue(sessions.createPendingSession(player, false));
        long first = sessions.getPendingSession(id).sessionId;
        assertTrue(sessions.createPendingSession(player, false));
        long second = sessions.getPendingSession(id).sessionId;
        assertNotEquals(first, second);
        assertTrue(sessions.isUnauthenticated(id));
        assertEquals(180, sessions.getTimeoutRemaining(id));

        // authenticate returns -1 for a superseded sessionId and for one already used. Otherwise
        // it returns a new id, and from then on completeGracePeriod and
        // isAuthenticationTransitionActive accept only that id, not the sessionId.
        assertEquals(-1L, sessions.authenticate(id, "127.0.0.1", first));
        long auth = sessions.authenticate(id, "127.0.0.1", second);
        assertNotEquals(-1L, auth);
        assertEquals(-1L, sessions.authenticate(id, "127.0.0.1", second));
        assertTrue(sessions.isAuthenticated(id) && sessions.isInGracePeriod(id) && !sessions.isUnauthenticated(id));

        assertFalse(sessions.completeGracePeriod(id, second));
        assertTrue(sessions.isAuthenticationTransitionActive(id, auth));
        assertTrue(sessions.completeGracePeriod(id, auth));
        assertFalse(sessions.isInGracePeriod(id));
        assertFalse(sessions.isAuthenticationTransitionActive(id, auth));
        assertTrue(sessions.isAuthenticated(id));

        // forceLogout clears the authenticated state that the completed grace period left in
        // place.
        sessions.forceLogout(id);
        assertFalse(sessions.isAuthenticated(id));
    }

    @Test
    void returnPositionIsDurableUntilAcknowledged() {
        ServerPlayer player = player("Ria", 10);
        UUID id = player.getUUID();
        assertTrue(sessions.createPendingSession(player, true));
        sessions.removeSession(id);

        // After removeSession, a fresh manager read from disk still holds the nether position. The
        // position outlives both the session and the manager instance until it is acknowledged.
        SessionManager restarted = new SessionManager();
        restarted.init(server);
        restarted.shutdown();
        assertEquals("minecraft:the_nether", restarted.getOriginalPosition(id).dimension);
        // Making a pending session again while the player stands at 99, 64, 99 in the overworld
        // keeps the stored position (x 10, yaw 90) instead of overwriting it.
        player.teleportTo(server.overworld(), 99, 64, 99, 0, 0);
        assertTrue(restarted.createPendingSession(player, true));
        SessionManager.PositionData kept = restarted.getOriginalPosition(id);
        assertEquals(10, kept.x);
        assertEquals(90, kept.yaw);

        long auth = restarted.authenticate(id, null, restarted.getPendingSession(id).sessionId);
        // Only the id returned by authenticate is accepted, so auth + 1 is refused. The matching
        // id deletes the position, and the next restarted manager shows it is gone from disk too.
        assertFalse(restarted.acknowledgeRestoredPlayerSaved(id, auth + 1));
        assertTrue(restarted.acknowledgeRestoredPlayerSaved(id, auth));
        assertNull(restarted.getOriginalPosition(id));
        SessionManager again = new SessionManager();
        again.init(server);
        again.shutdown();
        assertNull(again.getOriginalPosition(id));

        // The singleplayer bypass acknowledgement clears the stored position without any
        // authenticate step.
        assertTrue(again.createPendingSession(player, true));
        again.acknowledgeSingleplayerBypassSaved(id);
        assertNull(again.getOriginalPosition(id));
    }

    @Test
    void pendingSessionIsRefusedWhenItsReturnPositionCannotBeWritten() {
        // A directory created at the file's path makes the position write fail.
        // createPendingSession then returns false and keeps neither a session nor a position.
        assertTrue(TestHost.dataDir().resolve("return_positions.json").toFile().mkdirs());
        ServerPlayer player = player("Kai", 10);
        assertFalse(sessions.createPendingSession(player, false));
        assertNull(sessions.getPendingSession(player.getUUID()));
        assertNull(sessions.getOriginalPosition(player.getUUID()));
    }

    @Test
    void onlyAnotherUuidWithTheSameNameIgnoringCaseCounts() {
        // isUsernameAuthenticated is true only when the name, ignoring case, is authenticated
        // under a different UUID. ALICE with another UUID counts; Alice with her own UUID does
        // not, nor does a name nobody holds.
        ServerPlayer alice = player("Alice", 0);
        sessions.createPendingSession(alice, true);
        sessions.authenticate(alice.getUUID(), null, sessions.getPendingSession(alice.getUUID()).sessionId);
        UUID other = Launcher.offlineProfile("ALICE").getId();
        assertTrue(sessions.isUsernameAuthenticated("ALICE", other));
        assertFalse(sessions.isUsernameAuthenticated("Alice", alice.getUUID()));
        assertFalse(sessions.isUsernameAuthenticated("Bob", other));
    }
}
