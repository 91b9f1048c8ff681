// Stand-in for Minecraft's ClientLevel: the world the client shows.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
