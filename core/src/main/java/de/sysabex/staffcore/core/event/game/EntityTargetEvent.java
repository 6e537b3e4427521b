/*
 * Cancellable event for an entity, known only by its UUID, targeting a player. The targeted player
 * fills the player slot of PlayerGameEvent.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

import java.util.UUID;

public final class EntityTargetEvent extends PlayerGameEvent {

    private final UUID entity;

    public EntityTargetEvent(PlatformPlayer target, UUID entity) {
        super(target, true);
        this.entity = entity;
    }

    public UUID entity() {
        return entity;
    }
}
