/*
 * Tells which of a player's two hands performed an action.
 */
package de.sysabex.staffcore.core.world;

/** The hand a player used. */
public enum Hand {
    MAIN,
    OFF
}
