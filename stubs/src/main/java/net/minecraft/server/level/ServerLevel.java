// Stand-in for Minecraft's ServerLevel: a dimension with its spawn, game time and entities.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel {
    private final MinecraftServer server;
    private final ResourceKey dimension;
    private final BlockPos sharedSpawnPos;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private long gameTime;

    public ServerLevel(MinecraftServer server, String path, BlockPos sharedSpawnPos) {
        this.server = server;
        this.dimension = new ResourceKey(ResourceLocation.fromNamespaceAndPath("minecraft", path));
        this.sharedSpawnPos = sharedSpawnPos;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ResourceKey dimension() {
        return dimension;
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        // Only game time advances here; Minecraft's level tick also ticks the level's entities and
        // players.
        gameTime++;
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    /** Posts EntityJoinLevelEvent; a cancelled entity stays out of the level. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }
}
