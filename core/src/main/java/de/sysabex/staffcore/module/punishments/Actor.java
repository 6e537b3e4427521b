/*
 * Records who performed a punishment action as an immutable value: a UUID, a display name, an
 * origin label and whether the actor may override target protection. Actor.of builds one from a
 * command Sender, labeling players GAME and every other sender CONSOLE, and SYSTEM represents
 * automated actions that have no UUID.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.platform.Sender;

import java.util.UUID;

/** Snapshot of who executed a punishment-related action. */
public final class Actor {

    /** The pseudo actor used for automated punishments. */
    public static final Actor SYSTEM = new Actor(null, "StaffCore", "AUTO", true);

    /**
     * Null for SYSTEM, so any code reading it must handle a missing UUID.
     */
    private final UUID uniqueId;
    private final String name;
    private final String origin;
    private final boolean bypassProtection;

    public Actor(UUID uniqueId, String name, String origin, boolean bypassProtection) {
        this.uniqueId = uniqueId;
        this.name = name;
        this.origin = origin;
        this.bypassProtection = bypassProtection;
    }

    /**
     * The bypass flag is read from the staffcore.protection.bypass permission when the actor is
     * created, so later permission changes do not alter this actor.
     */
    public static Actor of(Sender sender) {
        return new Actor(sender.uniqueId(), sender.name(), sender.isPlayer() ? "GAME" : "CONSOLE",
                sender.hasPermission("staffcore.protection.bypass"));
    }

    public UUID uniqueId() {
        return uniqueId;
    }

    public String name() {
        return name;
    }

    public String origin() {
        return origin;
    }

    public boolean bypassProtection() {
        return bypassProtection;
    }
}
