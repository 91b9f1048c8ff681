// Stand-in for NeoForge's PayloadRegistrar: keeps each payload type with its codec, handler and direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, boolean toClient) {
    }

    /**
     * One static map holds registrations from every registrar in this stub. The version and
     * optional flag are stored but never read, while NeoForge uses them when client and server
     * negotiate payloads.
     */
    private static final Map<CustomPacketPayload.Type<?>, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    /** Players whose client lacks these payloads may still connect. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Registering the same type again silently replaces the earlier entry here, whereas
        // NeoForge rejects a duplicate.
        REGISTRATIONS.put(type, new Registration<>(type, codec, handler, true));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        REGISTRATIONS.put(type, new Registration<>(type, codec, handler, false));
        return this;
    }

    public static Map<CustomPacketPayload.Type<?>, Registration<?>> registrations() {
        return REGISTRATIONS;
    }
}
