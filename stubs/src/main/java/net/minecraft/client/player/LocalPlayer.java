// Stand-in for Minecraft's LocalPlayer: the client's own player; closing its container closes the screen.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class LocalPlayer {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void closeContainer() {
        if (minecraft.screen instanceof AbstractContainerScreen<?>) {
            minecraft.setScreen(null);
        }
    }
}
