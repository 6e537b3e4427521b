// Stand-in for the Bukkit API (org.bukkit.Sound); StaffCore resolves constants by name, so a few
// common ones are enough.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_PLAYER_LEVELUP, BLOCK_NOTE_BLOCK_PLING
}
