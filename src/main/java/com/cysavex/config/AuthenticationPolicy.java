package com.cysavex.config;

public final class AuthenticationPolicy {

    private AuthenticationPolicy() {}

    /**
     * Authentication is required on dedicated servers, for anyone who is not the
     * singleplayer owner, or when it is explicitly enabled for singleplayer.
     */
    public static boolean requiresAuthentication(boolean dedicatedServer,
                                                 boolean singleplayerOwner,
                                                 boolean enabledInSingleplayer) {
        return dedicatedServer || !singleplayerOwner || enabledInSingleplayer;
    }
}
