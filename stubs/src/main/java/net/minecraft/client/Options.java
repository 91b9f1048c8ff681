// Stand-in for Minecraft's Options: the camera type and the inventory key.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
