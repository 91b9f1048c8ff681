/*
 * Carries a token string from server to client, and on the client the handler passes it to
 * ClientTokenManager.handleTokenAssign. The constructor turns null into an empty string, so an
 * empty token is still sent and handed on.
 */
package com.cysavex.network;

import com.cysavex.client.ClientTokenManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server->Client: assigns an auth token to the client.
 */
public final class TokenAssignPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TokenAssignPacket> TYPE =
            AuthNetworkHandler.type("token_assign");

    public static final StreamCodec<RegistryFriendlyByteBuf, TokenAssignPacket> STREAM_CODEC =
            StreamCodec.ofMember(TokenAssignPacket::encode, TokenAssignPacket::decode);

    private final String token;

    public TokenAssignPacket(String token) {
        // Normalizing null to "" keeps encode from being given null; unlike ClientTokenPacket,
        // handle here does not filter out empty tokens.
        this.token = token != null ? token : "";
    }

    public String getToken() {
        return token;
    }

    private static void encode(TokenAssignPacket packet, FriendlyByteBuf buffer) {
        // Uses the same 512-character cap as ClientTokenPacket, so a token the server assigns
        // stays within the limit the client can send back.
        buffer.writeUtf(packet.token, 512);
    }

    private static TokenAssignPacket decode(FriendlyByteBuf buffer) {
        return new TokenAssignPacket(buffer.readUtf(512));
    }

    public static void handle(TokenAssignPacket packet, IPayloadContext context) {
        // On a dedicated server this handler does nothing; only the client distribution forwards
        // the token.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientTokenManager.handleTokenAssign(packet.token);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
