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
 * Server->Client: asks the client for its stored auth token.
 */
public final class TokenRequestPacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TokenRequestPacket> TYPE =
            AuthNetworkHandler.type("token_request");

    public static final StreamCodec<RegistryFriendlyByteBuf, TokenRequestPacket> STREAM_CODEC =
            StreamCodec.ofMember(TokenRequestPacket::encode, TokenRequestPacket::decode);

    /**
     * The request carries no fields, so nothing is written or read.
     */
    private static void encode(TokenRequestPacket packet, FriendlyByteBuf buffer) {
    }

    private static TokenRequestPacket decode(FriendlyByteBuf buffer) {
        return new TokenRequestPacket();
    }

    public static void handle(TokenRequestPacket packet, IPayloadContext context) {
        // Only the client distribution answers; on a dedicated server this is a no-op.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientTokenManager.handleTokenRequest();
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
