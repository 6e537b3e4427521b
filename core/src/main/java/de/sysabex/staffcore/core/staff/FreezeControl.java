package de.sysabex.staffcore.core.staff;

import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.Sender;

import java.util.UUID;

/** Optional freeze effect provided by the platform. */
public interface FreezeControl {
    /** Whether the player is currently frozen. */
    boolean isFrozen(UUID player);

    /** Marks the player frozen. */
    boolean freeze(PlatformPlayer player, Sender owner);

    /** Removes the freeze again. */
    boolean unfreeze(UUID player, Sender owner);
}
