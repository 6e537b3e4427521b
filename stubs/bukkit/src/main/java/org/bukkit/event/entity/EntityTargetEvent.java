// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityTargetEvent).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityTargetEvent extends Event implements Cancellable {

    private final Entity entity;
    private final Entity target;

    /**
     * Unlike Bukkit's, this constructor takes and keeps no TargetReason.
     */
    public EntityTargetEvent(final Entity entity, final Entity target) {
        this.entity = entity;
        this.target = target;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getTarget() {
        return target;
    }
}
