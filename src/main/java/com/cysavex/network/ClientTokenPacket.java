/*
 * Carries the client's token string to the server. The constructor turns null into an empty
 * string, and the codec caps the string at 512 characters both ways. The handler passes only
 * non-empty tokens, together with the sending server player, to
 * AuthEventHandler.handleTokenAutoLogin.
 */
package com.cysavex.network;

import com.cysavex.events.AuthEventHandler;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client->Server: sends the client's auth token for auto-login.
 */
public final class ClientTokenPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ClientTokenPacket> TYPE =
            AuthNetworkHandler.type("client_token");

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientTokenPacket> STREAM_CODEC =
            StreamCodec.ofMember(ClientTokenPacket::encode, ClientTokenPacket::decode);

    private final String token;

    public ClientTokenPacket(String token) {
        // Turning null into "" means encode never gets null, and handle treats a null token and an
        // empty one the same way, as no token.
        this.token = token != null ? token : "";
    }

    public String getToken() {
        return token;
    }

    private static void encode(ClientTokenPacket packet, FriendlyByteBuf buffer) {
        // 512 is the maximum length; FriendlyByteBuf fails to encode a longer string, and
        // readUtf(512) rejects any incoming string over the same limit.
        buffer.writeUtf(packet.token, 512);
    }

    private static ClientTokenPacket decode(FriendlyByteBuf buffer) {
        return new ClientTokenPacket(buffer.readUtf(512));
    }

    public static void handle(ClientTokenPacket packet, IPayloadContext context) {
        // The pattern match only proceeds when the context player is a ServerPlayer, and an empty
        // token is dropped without calling the auth handler.
        if (context.player() instanceof ServerPlayer sender && !packet.token.isEmpty()) {
            AuthEventHandler.handleTokenAutoLogin(sender, packet.token);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
