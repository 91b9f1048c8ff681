// Stand-in for Minecraft's PlayerList: online players, operators and each player's saved data for this run.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, CompoundTag> playerData = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public void op(GameProfile profile) {
        // Operators live only in memory here, with no level; Minecraft keeps each with a
        // permission level in its operator list file.
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    /**
     * An online player with the same profile is disconnected first. Then the player's saved data,
     * if any, is loaded, the player is added and PlayerLoggedInEvent is posted.
     */
    public void placeNewPlayer(ServerPlayer player) {
        ServerPlayer previous = getPlayer(player.getUUID());
        if (previous != null) {
            previous.connection.disconnect(net.minecraft.network.chat.Component.literal("You logged in from another location"));
            remove(previous);
        }
        CompoundTag data = playerData.get(player.getUUID());
        if (data != null) {
            load(player, data);
        }
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Posts PlayerLoggedOutEvent, then saves the player and removes it. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.disconnect();
    }

    public void saveAll() {
        players.forEach(this::save);
    }

    private void save(ServerPlayer player) {
        // Only these fields are kept, in memory for this run; Minecraft writes the whole player,
        // inventory included, to the world's player data.
        CompoundTag data = new CompoundTag();
        data.putString("dimension", player.serverLevel().dimension().location().toString());
        data.putDouble("x", player.getX());
        data.putDouble("y", player.getY());
        data.putDouble("z", player.getZ());
        data.putFloat("yaw", player.getYRot());
        data.putFloat("pitch", player.getXRot());
        data.putFloat("health", player.getHealth());
        data.putString("game_mode", player.gameMode.getGameModeForPlayer().getName());
        Abilities abilities = player.getAbilities();
        data.putBoolean("flying", abilities.flying);
        data.putFloat("walk_speed", abilities.getWalkingSpeed());
        data.putFloat("fly_speed", abilities.getFlyingSpeed());
        data.put("persistent", player.getPersistentData().copy());
        playerData.put(player.getUUID(), data);
    }

    private void load(ServerPlayer player, CompoundTag data) {
        ServerLevel level = server.getLevel(data.getString("dimension"));
        player.setServerLevel(level != null ? level : server.overworld());
        player.moveTo(data.getDouble("x"), data.getDouble("y"),
                data.getDouble("z"), data.getFloat("yaw"), data.getFloat("pitch"));
        player.setHealth(data.getFloat("health"));
        player.loadGameMode(GameType.byName(data.getString("game_mode"), GameType.SURVIVAL));
        Abilities abilities = player.getAbilities();
        abilities.flying = data.getBoolean("flying");
        abilities.setWalkingSpeed(data.getFloat("walk_speed"));
        abilities.setFlyingSpeed(data.getFloat("fly_speed"));
        player.setPersistentData(data.getCompound("persistent").copy());
    }
}
