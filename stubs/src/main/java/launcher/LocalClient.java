// Stand-in for the game client's side of the host: the local client in the launcher's process, its
// connection to the server with the mod's payload channels, and its ticks.
package launcher;

import io.netty.buffer.Unpooled;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LocalClient {
    /** The address the client has in its server list for the launcher's server. */
    public static final String SERVER_ADDRESS = "localhost";

    private static final Queue<Runnable> INBOX = new ConcurrentLinkedQueue<>();
    private static ServerPlayer player;

    private LocalClient() {
    }

    /**
     * The local client joins as name. On an integrated server the local client's player is its
     * single-player owner.
     */
    public static ServerPlayer connect(MinecraftServer server, String name) {
        Minecraft.getInstance().joinWorld(new User(name), new ServerData("Launcher server", SERVER_ADDRESS),
                FMLPaths.GAMEDIR.get().toFile());
        INBOX.clear();
        PacketDistributor.serverConnection = payload -> {
            RegistryFriendlyByteBuf buffer = encode(payload);
            ServerPlayer sender = player;
            server.execute(() -> handle(buffer, payload.type(), () -> sender));
        };
        if (!server.isDedicatedServer()) {
            server.setSingleplayerProfile(Launcher.offlineProfile(name));
        }
        player = Launcher.join(server, name, PayloadRegistrar.registrations().keySet(), payload -> {
            RegistryFriendlyByteBuf buffer = encode(payload);
            INBOX.add(() -> handle(buffer, payload.type(), () -> null));
        });
        return player;
    }

    public static boolean isConnected() {
        return Minecraft.getInstance().player != null;
    }

    /**
     * The client's tick, after the server's: a connection whose player left is closed, received
     * payloads are handled, then ClientTickEvent.Post is posted.
     */
    public static void tick() {
        if (player != null && player.hasDisconnected()) {
            player = null;
            INBOX.clear();
            PacketDistributor.serverConnection = null;
            Minecraft.getInstance().joinWorld(Minecraft.getInstance().getUser(), null, FMLPaths.GAMEDIR.get().toFile());
        }
        for (int i = INBOX.size(); i > 0; i--) {
            INBOX.poll().run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @SuppressWarnings("unchecked")
    private static RegistryFriendlyByteBuf encode(CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadRegistrar.registrations()
                        .get(payload.type()).codec();
        codec.encode(buffer, payload);
        return buffer;
    }

    @SuppressWarnings("unchecked")
    private static void handle(RegistryFriendlyByteBuf buffer, CustomPacketPayload.Type<?> type, IPayloadContext context) {
        PayloadRegistrar.Registration<CustomPacketPayload> registration =
                (PayloadRegistrar.Registration<CustomPacketPayload>) PayloadRegistrar.registrations().get(type);
        registration.handler().handle(registration.codec().decode(buffer), context);
    }
}
