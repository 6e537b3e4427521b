// Stand-in for the Bukkit API (org.bukkit.inventory.ItemFlag), only the constant StaffCore uses.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
