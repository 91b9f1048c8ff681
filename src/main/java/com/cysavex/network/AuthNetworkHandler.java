/*
 * Sets up the auth mod's networking: register declares four custom payloads under one protocol
 * version, and the send helpers push the server-to-client ones to a given player. Every payload
 * type is built through type, so all four share the "solsauthlogin" namespace. Because the
 * registrar is optional, clients without these payloads can still connect. For that reason,
 * sendTokenAssign and sendAuthState first check hasClientMod, which asks the player's connection
 * whether it has each channel.
 */
package com.cysavex.network;

import com.cysavex.CysaVexMod;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AuthNetworkHandler {
    /**
     * Passed to event.registrar; all four payloads are registered under this one version string.
     */
    private static final String PROTOCOL_VERSION = "1";

    private AuthNetworkHandler() {
    }

    /**
     * Builds a payload id in the fixed "solsauthlogin" namespace, so type("auth_state") yields
     * solsauthlogin:auth_state; each packet class calls this to create its TYPE constant.
     */
    public static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(
                ResourceLocation.fromNamespaceAndPath("solsauthlogin", path)
        );
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets a connection go ahead even when the other side has not registered these
        // payloads.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION).optional();

        // Token request, token assign and auth state travel server to client, and client token
        // travels client to server; each handler lambda only forwards to that packet's static
        // handle.
        registrar.playToClient(
                TokenRequestPacket.TYPE,
                TokenRequestPacket.STREAM_CODEC,
                (packet, context) -> TokenRequestPacket.handle(packet, context)
        );

        registrar.playToServer(
                ClientTokenPacket.TYPE,
                ClientTokenPacket.STREAM_CODEC,
                (packet, context) -> ClientTokenPacket.handle(packet, context)
        );

        registrar.playToClient(
                TokenAssignPacket.TYPE,
                TokenAssignPacket.STREAM_CODEC,
                (packet, context) -> TokenAssignPacket.handle(packet, context)
        );

        registrar.playToClient(
                AuthStatePacket.TYPE,
                AuthStatePacket.STREAM_CODEC,
                (packet, context) -> AuthStatePacket.handle(packet, context)
        );

        CysaVexMod.LOGGER.info("Auth network payloads registered.");
    }

    public static void sendTokenRequest(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new TokenRequestPacket());
    }

    /**
     * When the client lacks the channels the token is dropped silently, and the caller gets no
     * sign that it was not delivered.
     */
    public static void sendTokenAssign(ServerPlayer player, String token) {
        if (hasClientMod(player)) {
            PacketDistributor.sendToPlayer(player, new TokenAssignPacket(token));
        }
    }

    public static void sendAuthState(ServerPlayer player, boolean restricted) {
        if (hasClientMod(player)) {
            PacketDistributor.sendToPlayer(player, new AuthStatePacket(restricted));
        }
    }

    /**
     * All four channels must be present, so a client that has only some of them counts as not
     * having the mod; a null player or connection returns false before any channel is checked.
     */
    public static boolean hasClientMod(ServerPlayer player) {
        return player != null
                && player.connection != null
                && player.connection.hasChannel(TokenRequestPacket.TYPE)
                && player.connection.hasChannel(ClientTokenPacket.TYPE)
                && player.connection.hasChannel(TokenAssignPacket.TYPE)
                && player.connection.hasChannel(AuthStatePacket.TYPE);
    }
}
