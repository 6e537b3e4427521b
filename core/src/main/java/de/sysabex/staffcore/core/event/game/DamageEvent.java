/*
 * Describes a cancellable hit with a victim and an attacker as separate players, keeping a raw
 * damage figure and a final damage figure side by side. Unlike the player events, it extends
 * GameEvent directly, so it has no single player() slot.
 */
package de.sysabex.staffcore.core.event.game;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

public final class DamageEvent extends GameEvent {

    private final PlatformPlayer victim;
    private final PlatformPlayer attacker;
    private final double damage;
    private final double finalDamage;

    public DamageEvent(PlatformPlayer victim, PlatformPlayer attacker, double damage) {
        // Without a separate final figure both values match: damage 4.0 also gives finalDamage
        // 4.0.
        this(victim, attacker, damage, damage);
    }

    public DamageEvent(PlatformPlayer victim, PlatformPlayer attacker, double damage, double finalDamage) {
        super(true);
        this.victim = victim;
        this.attacker = attacker;
        this.damage = damage;
        this.finalDamage = finalDamage;
    }

    public PlatformPlayer victim() {
        return victim;
    }

    public PlatformPlayer attacker() {
        return attacker;
    }

    public double damage() {
        return damage;
    }

    public double finalDamage() {
        return finalDamage;
    }
}
