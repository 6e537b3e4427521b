package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

import net.kyori.adventure.text.Component;

/**
 * Lets another module control how punishments kick a player. Punishments look
 * the handler up as a service and fall back to a plain {@link PlatformPlayer#kick}
 * when none is registered.
 */
public interface PunishmentKickHandler {

    /**
     * Kicks the player with the given screen. Returns {@code true} when the
     * handler took full responsibility; returning {@code false} makes
     * punishments fall back to a direct kick.
     */
    boolean kick(PlatformPlayer player, Component screen, Punishment punishment);
}
