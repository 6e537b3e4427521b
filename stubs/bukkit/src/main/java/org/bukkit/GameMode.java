// Stand-in for the Bukkit API (org.bukkit.GameMode); StaffCore maps these by name.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
