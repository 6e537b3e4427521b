package de.sysabex.staffcore.core.staff;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

import java.util.UUID;

/** Optional vanish effect provided by the platform. */
public interface VanishControl {
    /** Whether the player is currently tracked as vanished. */
    boolean isVanished(UUID player);

    /** Applies or removes the vanish state on this server. */
    boolean setVanished(PlatformPlayer player, boolean vanished);
}
