// Stand-in for Minecraft's ServerPlayer: a connected player; what it is shown is kept in seen and printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    /** Each line this player was shown, such as "title: Welcome!". */
    public final List<String> seen = new CopyOnWriteArrayList<>();
    private Entity camera = this;
    private boolean disconnected;

    public ServerPlayer(ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    public void show(String kind, String text) {
        seen.add(kind + ": " + text);
        getServer().print(getName().getString() + " " + kind + ": " + text);
    }

    public ServerLevel serverLevel() {
        return level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(getServer(), this, getServer().getProfilePermissions(getGameProfile()));
    }

    public void setServerLevel(ServerLevel level) {
        this.level = level;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setServerLevel(level);
        moveTo(x, y, z, yRot, xRot);
        show("teleport", String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f",
                level.dimension().location(), x, y, z));
    }

    /** Sets the mode and the abilities that come with it; false when the mode is already set. */
    public boolean setGameMode(GameType gameType) {
        if (gameMode.getGameModeForPlayer() == gameType) {
            return false;
        }
        loadGameMode(gameType);
        onUpdateAbilities();
        show("game mode", gameType.getName());
        return true;
    }

    /** Sets the mode without telling the player, as loading saved player data does. */
    public void loadGameMode(GameType gameType) {
        gameMode.setGameModeForPlayer(gameType);
        gameType.updatePlayerAbilities(getAbilities());
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public void onUpdateAbilities() {
        // The game sends the abilities to the client here; the server state is already set.
    }

    @Override
    public void sendSystemMessage(Component message) {
        show("message", message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        show(overlay ? "action bar" : "message", message.getString());
    }

    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            show("container closed", containerMenu.toString());
        }
        super.closeContainer();
    }

    public Entity getCamera() {
        return camera;
    }

    public void setCamera(Entity camera) {
        this.camera = camera;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }
}
