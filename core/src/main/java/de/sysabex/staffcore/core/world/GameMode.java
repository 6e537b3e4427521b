/*
 * Names the four game modes that core code hands to the platform layers.
 */
package de.sysabex.staffcore.core.world;

/**
 * Game modes. The platforms map them by constant name to Bukkit's GameMode and vanilla's GameType,
 * so the names must stay exactly these.
 */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
