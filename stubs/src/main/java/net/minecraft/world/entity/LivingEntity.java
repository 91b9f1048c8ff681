// Stand-in for Minecraft's LivingEntity: an entity with health.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class LivingEntity extends Entity {
    private float health = getMaxHealth();

    public LivingEntity(ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0, Math.min(health, getMaxHealth()));
    }

    /**
     * This stub fixes it at 20; Minecraft reads it from the max-health attribute.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0;
    }
}
