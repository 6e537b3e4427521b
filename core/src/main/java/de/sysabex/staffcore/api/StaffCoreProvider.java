/*
 * Global holder for the one live StaffCore, which the runtime registers at the end of enable and
 * clears first in disable; get throws while none is set.
 */
package de.sysabex.staffcore.api;

public final class StaffCoreProvider {

    private static volatile StaffCore instance;

    private StaffCoreProvider() {
    }

    public static StaffCore get() {
        // A single volatile read, so a concurrent unregister cannot null the value between the
        // check and the return.
        final StaffCore current = instance;

        if (current == null) {
            throw new IllegalStateException("StaffCore is not enabled (yet). Declare a (soft) dependency on StaffCore.");
        }

        return current;
    }

    public static boolean isAvailable() {
        return instance != null;
    }

    public static void register(StaffCore staffCore) {
        if (staffCore == null) {
            throw new NullPointerException("staffCore");
        }

        instance = staffCore;
    }

    public static void unregister() {
        instance = null;
    }
}
