// Stand-in for Minecraft's MinecraftServer: levels, players, commands and the server thread's task queue.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class MinecraftServer {
    private final Map<String, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final boolean dedicated;
    private GameProfile singleplayerProfile;
    private Consumer<String> output = line -> { };
    /** Each line of feedback the console was given. */
    public final List<String> consoleSeen = new CopyOnWriteArrayList<>();

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
        levels.put("minecraft:overworld", new ServerLevel(this, "overworld", new BlockPos(0, 64, 0)));
        levels.put("minecraft:the_nether", new ServerLevel(this, "the_nether", new BlockPos(0, 70, 0)));
    }

    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    public void print(String line) {
        output.accept(line);
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One server tick: players kicked since the last tick leave, the queued tasks run, game time
     * advances and every player ticks.
     */
    public void tickServer() {
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.connection.isDisconnecting()) {
                playerList.remove(player);
            }
        }
        for (int i = tasks.size(); i > 0; i--) {
            tasks.poll().run();
        }
        levels.values().forEach(ServerLevel::tick);
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(String dimension) {
        // Minecraft's getLevel takes a ResourceKey; this stub looks levels up by id text such as
        // minecraft:the_nether.
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get("minecraft:overworld");
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName());
    }

    public int getProfilePermissions(GameProfile profile) {
        // Every operator gets level 4 here; Minecraft uses the level stored with the operator's
        // entry, which can be lower.
        return playerList.isOp(profile) ? 4 : 0;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }
}
