// Stand-in for Minecraft's client: player, level, options, the open screen and the current server.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.client.event.ScreenEvent;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public final Options options = new Options();
    public Screen screen;
    public File gameDirectory;
    private ServerData currentServer;
    private User user;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public User getUser() {
        return user;
    }

    /** Joins a world as user on that server; null server leaves it. */
    public void joinWorld(User user, ServerData server, File gameDirectory) {
        this.user = user;
        this.currentServer = server;
        this.gameDirectory = gameDirectory;
        this.player = server != null ? new LocalPlayer(this) : null;
        this.level = server != null ? new ClientLevel() : null;
        this.screen = null;
    }

    /** A new screen first posts ScreenEvent.Opening; a cancelled one leaves the screen as it is. */
    public void setScreen(Screen newScreen) {
        if (newScreen != null && NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(newScreen)).isCanceled()) {
            return;
        }
        screen = newScreen;
    }
}
