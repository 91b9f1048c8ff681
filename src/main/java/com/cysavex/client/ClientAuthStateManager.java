/*
 * Keeps the client locked while the server reports an auth freeze. handleAuthStateUpdate sets the
 * volatile lock flag, and both that call and each post-tick apply the lock. The lock forces the
 * first-person camera, drains inventory key presses, and closes container screens and screens from
 * outside the vanilla and Realms packages. A highest-priority screen-opening listener cancels such
 * screens before they appear. The first blocked non-container third-party screen is kept and
 * reopened when the lock lifts; being out of a world clears both the flag and the kept screen.
 */
package com.cysavex.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Reapplies the client-side lock while auth gating is active.
 *
 * Forces first-person view, drains the inventory key and blocks container and
 * third-party screens; a blocked third-party screen is reopened once unlocked.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientAuthStateManager {

    /**
     * Volatile so a write from whichever thread calls handleAuthStateUpdate is visible to the tick
     * and screen listeners.
     */
    private static volatile boolean authStateLocked;
    /**
     * Holds at most one screen: the first blocked third-party screen of the current lock period.
     */
    private static Screen deferredModScreen;

    private ClientAuthStateManager() {
    }

    public static void handleAuthStateUpdate(boolean frozen) {
        boolean wasLocked = authStateLocked;
        authStateLocked = frozen;

        Minecraft client = Minecraft.getInstance();
        if (frozen) {
            // A fresh lock, going from false to true, discards any screen kept from an earlier
            // lock; repeated frozen updates keep it.
            if (!wasLocked) {
                deferredModScreen = null;
            }

            // Enforcement needs a loaded player and level, since it closes containers and changes
            // options.
            if (client.player != null && client.level != null) {
                enforceClientLock(client);
            }
            return;
        }

        // Only a true-to-false transition reopens the kept screen; a redundant unfrozen update
        // does nothing.
        if (wasLocked) {
            reopenDeferredModScreen(client);
        }
    }

    @SubscribeEvent
    public static void onClientTickPost(ClientTickEvent.Post event) {
        tickClient();
    }

    private static void tickClient() {
        Minecraft client = Minecraft.getInstance();
        // No player or level means the client is not in a world, so the lock flag and kept screen
        // are dropped and the next world starts unlocked.
        if (client.player == null || client.level == null) {
            authStateLocked = false;
            deferredModScreen = null;
            return;
        }

        if (!authStateLocked) {
            return;
        }

        // Re-applied every tick because camera keys, the inventory key or a newly set screen could
        // otherwise undo the lock between updates.
        enforceClientLock(client);
    }

    /**
     * Highest priority so the cancellation happens before lower-priority listeners react to the
     * new screen.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        Minecraft client = Minecraft.getInstance();
        Screen nextScreen = event.getNewScreen();

        // A null new screen means the current screen is closing, which is always allowed.
        if (!authStateLocked || client.player == null || client.level == null || nextScreen == null) {
            return;
        }

        if (shouldBlockScreen(nextScreen)) {
            rememberDeferredModScreen(nextScreen);

            // For container screens the player's open container menu is closed as well, not just
            // the screen.
            if (nextScreen instanceof AbstractContainerScreen<?>) {
                client.player.closeContainer();
            }

            event.setCanceled(true);
        }
    }

    private static void enforceClientLock(Minecraft client) {
        if (client.options.getCameraType() != CameraType.FIRST_PERSON) {
            client.options.setCameraType(CameraType.FIRST_PERSON);
        }

        consumeInventoryKey(client);
        suppressBlockedScreens(client);
    }

    private static void suppressBlockedScreens(Minecraft client) {
        Screen activeScreen = client.screen;
        if (activeScreen == null || !shouldBlockScreen(activeScreen)) {
            return;
        }

        rememberDeferredModScreen(activeScreen);

        if (client.player != null && activeScreen instanceof AbstractContainerScreen<?>) {
            client.player.closeContainer();
        }

        // Setting a null screen closes the blocked screen and returns to the game view.
        client.setScreen(null);
    }

    private static boolean shouldBlockScreen(Screen screen) {
        // For example, an inventory screen is blocked as a container, a vanilla pause screen from
        // net.minecraft is allowed, and a screen class from any other package is blocked.
        return screen instanceof AbstractContainerScreen<?> || isThirdPartyScreen(screen);
    }

    private static boolean isThirdPartyScreen(Screen screen) {
        String className = screen.getClass().getName();
        // Classification rests only on the package prefix of the screen's runtime class name.
        return !className.startsWith("net.minecraft.") && !className.startsWith("com.mojang.realmsclient.");
    }

    private static void rememberDeferredModScreen(Screen screen) {
        // Container screens are never kept, since their menu is closed when they are blocked.
        if (deferredModScreen == null
                && isThirdPartyScreen(screen)
                && !(screen instanceof AbstractContainerScreen<?>)) {
            deferredModScreen = screen;
        }
    }

    private static void reopenDeferredModScreen(Minecraft client) {
        // Cleared before reopening so the same screen is reopened at most once.
        Screen preservedScreen = deferredModScreen;
        deferredModScreen = null;

        if (preservedScreen != null && client.player != null && client.level != null) {
            client.setScreen(preservedScreen);
        }
    }

    private static void consumeInventoryKey(Minecraft client) {
        if (client.options == null || client.options.keyInventory == null) {
            return;
        }

        // consumeClick returns true once per queued press, so looping empties the queue;
        // setDown(false) then clears the held state.
        while (client.options.keyInventory.consumeClick()) {
            // Drain repeated key presses while auth is pending.
        }

        client.options.keyInventory.setDown(false);
    }
}
