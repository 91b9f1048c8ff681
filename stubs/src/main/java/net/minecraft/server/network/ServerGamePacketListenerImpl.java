// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, its mod channels and its kick.
package net.minecraft.server.network;

import java.net.SocketAddress;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final SocketAddress remoteAddress;
    private final Set<CustomPacketPayload.Type<?>> channels;
    private final Consumer<CustomPacketPayload> payloadReceiver;
    private Component disconnectReason;

    /** The channels are those the client negotiated; its payloads go to payloadReceiver. */
    public ServerGamePacketListenerImpl(ServerPlayer player, SocketAddress remoteAddress,
                                        Set<CustomPacketPayload.Type<?>> channels,
                                        Consumer<CustomPacketPayload> payloadReceiver) {
        this.player = player;
        this.remoteAddress = remoteAddress;
        this.channels = channels;
        this.payloadReceiver = payloadReceiver;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type);
    }

    /**
     * Other packets are dropped here; Minecraft sends every packet to the client.
     */
    public void send(Object packet) {
        if (packet instanceof ClientboundSetTitleTextPacket title) {
            player.show("title", title.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            player.show("subtitle", subtitle.text().getString());
        } else if (packet instanceof CustomPacketPayload payload) {
            if (!hasChannel(payload.type())) {
                throw new UnsupportedOperationException("Payload " + payload.type().id()
                        + " may not be sent to a client that did not negotiate it");
            }
            payloadReceiver.accept(payload);
        }
    }

    /** Shows the reason; the server removes the player on its next tick. */
    public void disconnect(Component reason) {
        // Here the player leaves only at the next tickServer, and nothing is sent or closed;
        // Minecraft sends the reason and closes the connection.
        if (disconnectReason == null) {
            disconnectReason = reason;
            player.show("kicked", reason.getString());
        }
    }

    public boolean isDisconnecting() {
        return disconnectReason != null;
    }
}
