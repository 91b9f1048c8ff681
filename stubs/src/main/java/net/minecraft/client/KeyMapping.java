// Stand-in for Minecraft's KeyMapping: queued presses and the held state of one key.
package net.minecraft.client;

public class KeyMapping {
    private int clickCount;
    private boolean down;

    /** A press as the keyboard handler records it: one more queued click, and the key held. */
    public void press() {
        clickCount++;
        down = true;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public int getClickCount() {
        return clickCount;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
