package de.sysabex.staffcore.core.platform;

/**
 * Decides whether a sender can see a player.
 */
public interface PlayerVisibility {

    /**
     * The viewer can be the console, whose uniqueId() is null.
     */
    boolean canSee(Sender viewer, PlatformPlayer target);
}
