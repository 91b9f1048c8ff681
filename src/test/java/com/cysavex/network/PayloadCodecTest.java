/*
 * Round-trips each network payload through its STREAM_CODEC over in-memory Netty buffers.
 * encoded() writes a payload and copies out the bytes, and decoded() reads a payload back from a
 * byte array. The second test checks the 512-character token limit both on writing and on reading.
 */
package com.cysavex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    private static <T> byte[] encoded(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        ByteBuf bytes = Unpooled.buffer();
        codec.encode(new RegistryFriendlyByteBuf(bytes), payload);
        return ByteBufUtil.getBytes(bytes);
    }

    private static <T> T decoded(StreamCodec<RegistryFriendlyByteBuf, T> codec, byte[] bytes) {
        return codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }

    @Test
    void eachPayloadComesBackAsItWasSent() {
        // TokenRequestPacket carries no data: it encodes to zero bytes and decodes from an empty
        // array to a packet with its TYPE.
        assertEquals(0, encoded(TokenRequestPacket.STREAM_CODEC, new TokenRequestPacket()).length);
        assertEquals(TokenRequestPacket.TYPE, decoded(TokenRequestPacket.STREAM_CODEC, new byte[0]).type());
        // A token with a non-ASCII character comes back unchanged. A null token is read back as an
        // empty string.
        byte[] token = encoded(ClientTokenPacket.STREAM_CODEC, new ClientTokenPacket("tök"));
        assertEquals("tök", decoded(ClientTokenPacket.STREAM_CODEC, token).getToken());
        assertEquals("", decoded(ClientTokenPacket.STREAM_CODEC,
                encoded(ClientTokenPacket.STREAM_CODEC, new ClientTokenPacket(null))).getToken());
        byte[] assigned = encoded(TokenAssignPacket.STREAM_CODEC, new TokenAssignPacket("abc"));
        assertEquals("abc", decoded(TokenAssignPacket.STREAM_CODEC, assigned).getToken());
        // AuthStatePacket is one byte, 1 when restricted and 0 otherwise, and re-encoding a
        // decoded packet gives the same byte.
        for (boolean restricted : new boolean[] {true, false}) {
            byte[] state = encoded(AuthStatePacket.STREAM_CODEC, new AuthStatePacket(restricted));
            assertArrayEquals(new byte[] {(byte) (restricted ? 1 : 0)}, state);
            assertArrayEquals(state, encoded(AuthStatePacket.STREAM_CODEC, decoded(AuthStatePacket.STREAM_CODEC, state)));
        }
    }

    @Test
    void tokensAreCappedAtFiveHundredTwelveCharacters() {
        // 512 characters fit. Encoding 513 throws IllegalArgumentException. Decoding a
        // 513-character string written with a limit of 1000 throws IllegalStateException.
        String longest = "t".repeat(512);
        assertEquals(longest, decoded(TokenAssignPacket.STREAM_CODEC,
                encoded(TokenAssignPacket.STREAM_CODEC, new TokenAssignPacket(longest))).getToken());
        assertThrows(IllegalArgumentException.class,
                () -> encoded(ClientTokenPacket.STREAM_CODEC, new ClientTokenPacket(longest + "t")));
        ByteBuf tooLong = Unpooled.buffer();
        new RegistryFriendlyByteBuf(tooLong).writeUtf(longest + "t", 1000);
        assertThrows(IllegalStateException.class,
                () -> decoded(ClientTokenPacket.STREAM_CODEC, ByteBufUtil.getBytes(tooLong)));
    }
}
