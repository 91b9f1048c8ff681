package com.cysavex.util;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Message helpers shared by the commands, the event handler and the credential manager.
 */
public final class AuthUtils {

    private AuthUtils() {
    }

    /**
     * Fills a config template with String.format, so %s and %d work as the message comments say.
     * A literal backslash-n, as stored in adminInfoTemplateMessage, becomes a line break.
     */
    public static String formatTemplate(String template, Object... args) {
        return String.format(template, args).replace("\\n", "\n");
    }

    /**
     * The subtitle is sent first, because the client shows a stored subtitle when the title
     * arrives.
     */
    public static void sendTitle(ServerPlayer player, String title, String subtitle) {
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(subtitle)));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title)));
    }

    public static void sendActionBar(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message), true);
    }
}
