// Stand-in for Minecraft's ArmorStand.
package net.minecraft.world.entity.decoration;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class ArmorStand extends LivingEntity {
    public ArmorStand(ServerLevel level) {
        super(level, UUID.randomUUID(), "Armor Stand");
    }
}
