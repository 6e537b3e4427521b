// Stand-in for the Bukkit API (org.bukkit.Effect), only the constant StaffCore uses.
package org.bukkit;

public enum Effect {
    MOBSPAWNER_FLAMES
}
