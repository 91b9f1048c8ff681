// Stand-in for Minecraft's AbstractContainerMenu: an open menu; each player always has its inventory menu.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    private final String name;

    public AbstractContainerMenu(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
