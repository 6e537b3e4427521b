// Stand-in for the Bukkit API (org.bukkit.event.inventory.ClickType): the kinds StaffCore maps.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, NUMBER_KEY, SWAP_OFFHAND, DOUBLE_CLICK, DROP, CONTROL_DROP, MIDDLE,
    WINDOW_BORDER_LEFT, WINDOW_BORDER_RIGHT
}
