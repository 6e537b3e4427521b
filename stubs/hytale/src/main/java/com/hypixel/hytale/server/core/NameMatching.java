// Stand-in for the Hytale server API (com.hypixel.hytale.server.core.NameMatching), only the members StaffCore calls.
package com.hypixel.hytale.server.core;

/** How a player name is matched. */
public enum NameMatching {
    EXACT_IGNORE_CASE
}
