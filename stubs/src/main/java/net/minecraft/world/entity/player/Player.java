// Stand-in for Minecraft's Player: abilities, open menu and the messages a player is shown.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();
    /**
     * Here a plain menu named inventory, where Minecraft's Player holds an InventoryMenu built
     * over the player's inventory.
     */
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu("inventory");
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile.getId(), gameProfile.getName());
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean mayFly() {
        return abilities.mayfly;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public abstract boolean isSpectator();

    public abstract void onUpdateAbilities();

    public abstract void sendSystemMessage(Component message);

    /** With overlay true the message goes to the action bar. */
    public abstract void displayClientMessage(Component message, boolean overlay);
}
