// Stand-in for Minecraft's ItemEntity: a dropped item and the entity that threw it.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class ItemEntity extends Entity {
    private final Entity owner;

    public ItemEntity(ServerLevel level, Entity owner) {
        super(level, UUID.randomUUID(), "Item");
        this.owner = owner;
    }

    public Entity getOwner() {
        return owner;
    }
}
