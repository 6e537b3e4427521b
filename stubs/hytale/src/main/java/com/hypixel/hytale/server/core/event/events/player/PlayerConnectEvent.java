// Stand-in for the Hytale server API (PlayerConnectEvent), only the members StaffCore calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/** Fired once a player has joined. */
public record PlayerConnectEvent(PlayerRef getPlayerRef) {
}
