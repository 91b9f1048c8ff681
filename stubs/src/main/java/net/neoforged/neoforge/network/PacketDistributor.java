// Stand-in for NeoForge's PacketDistributor: sends a payload to a player or, from the client, to the server.
package net.neoforged.neoforge.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    /** The local client's connection to the server, set by the host while the client is connected. */
    public static volatile Consumer<CustomPacketPayload> serverConnection;

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Consumer<CustomPacketPayload> connection = serverConnection;
        if (connection == null) {
            throw new IllegalStateException("Cannot send a payload to the server without a connection");
        }
        connection.accept(payload);
    }
}
