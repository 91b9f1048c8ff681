// Stand-in for Minecraft's ResourceKey: here only a level's dimension key.
package net.minecraft.resources;

public record ResourceKey(ResourceLocation location) {
}
