/*
 * Handler order for GameEvents, which runs registrations by ascending ordinal, so LOWEST runs
 * first.
 */
package de.sysabex.staffcore.core.event.game;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
