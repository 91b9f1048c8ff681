/*
 * Carries one boolean, restricted, from server to client. The codec writes it as a single boolean
 * and reads it back the same way, and on the client the handler hands it to
 * ClientAuthStateManager.
 */
package com.cysavex.network;

import com.cysavex.client.ClientAuthStateManager;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server->Client: notifies whether the client is restricted or not.
 */
public final class AuthStatePacket implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<AuthStatePacket> TYPE =
            AuthNetworkHandler.type("auth_state");

    /**
     * ofMember takes the encoder (packet, buffer) first and the decoder second; encode and decode
     * must read and write fields in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AuthStatePacket> STREAM_CODEC =
            StreamCodec.ofMember(AuthStatePacket::encode, AuthStatePacket::decode);

    private final boolean restricted;

    public AuthStatePacket(boolean restricted) {
        this.restricted = restricted;
    }

    private static void encode(AuthStatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.restricted);
    }

    private static AuthStatePacket decode(FriendlyByteBuf buffer) {
        return new AuthStatePacket(buffer.readBoolean());
    }

    public static void handle(AuthStatePacket packet, IPayloadContext context) {
        // Checks the physical distribution, so handling does nothing on a dedicated server and the
        // client manager is only called on the client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ClientAuthStateManager.handleAuthStateUpdate(packet.restricted);
        }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
