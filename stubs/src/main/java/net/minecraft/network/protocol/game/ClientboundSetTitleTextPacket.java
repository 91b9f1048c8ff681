// Stand-in for Minecraft's title packet: the big text in the middle of the screen.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

public record ClientboundSetTitleTextPacket(Component text) {
}
