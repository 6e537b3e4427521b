// Stand-in for Fabric API's TriState. It sits beside the Minecraft stand-in because Fabric API adds
// ServerPlayer.checkPermission, which returns it, to the game's own class.
package net.fabricmc.fabric.api.util;

public enum TriState {
    FALSE, DEFAULT, TRUE;

    /** True only for TRUE; DEFAULT counts as false. */
    public boolean get() {
        return this == TRUE;
    }
}
