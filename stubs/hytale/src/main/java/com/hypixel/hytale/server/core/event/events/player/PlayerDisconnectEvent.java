// Stand-in for the Hytale server API (PlayerDisconnectEvent), only the members StaffCore calls.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/** Fired when a player has left or was disconnected. */
public record PlayerDisconnectEvent(PlayerRef getPlayerRef) {
}
