/*
 * Checks that the client keeps one token per server, matching the host without case but the
 * username exactly. Setting a token for another name on the same host replaces the old one, and
 * removing by host clears it whatever its case.
 */
package com.cysavex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.cysavex.TestHost;

import org.junit.jupiter.api.Test;

class ClientTokenManagerTest extends TestHost {
    @Test
    void oneTokenPerServerIgnoringCaseForItsExactUsername() {
        ClientTokenManager.setToken("Play.Example.NET", "Alice", "t1");
        assertEquals("t1", ClientTokenManager.getToken("play.example.net", "Alice"));
        assertNull(ClientTokenManager.getToken("play.example.net", "alice"));
        assertNull(ClientTokenManager.getToken("other.example.net", "Alice"));
        ClientTokenManager.setToken("PLAY.example.net", "Bob", "t2");
        assertNull(ClientTokenManager.getToken("play.example.net", "Alice"));
        assertEquals("t2", ClientTokenManager.getToken("play.example.net", "Bob"));
        ClientTokenManager.removeToken("play.EXAMPLE.net");
        assertNull(ClientTokenManager.getToken("play.example.net", "Bob"));
    }
}
