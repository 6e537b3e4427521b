/*
 * Adapts the core's PluginLogger calls onto a HytaleLogger through its fluent
 * at(level).withCause(error).log(message) chain, mapping info to INFO, warn to WARNING and error
 * to SEVERE.
 */
package de.sysabex.staffcore.hytale;

import com.hypixel.hytale.logger.HytaleLogger;

import de.sysabex.staffcore.core.platform.PluginLogger;

import java.util.logging.Level;

/**
 * The core's logger on top of the plugin logger Hytale hands out. Debug lines are logged at INFO
 * with a prefix, because the host's level settings would otherwise hide them even when StaffCore's
 * debug switch is on.
 */
final class HytalePluginLogger implements PluginLogger {

    private final HytaleLogger logger;
    /**
     * Volatile so that a setDebug call made on one thread is seen by threads already logging; it
     * starts false, so debug lines are dropped until the config turns them on.
     */
    private volatile boolean debug;

    HytalePluginLogger(final HytaleLogger logger) {
        this.logger = logger;
    }

    @Override
    public void info(final String message) {
        this.logger.at(Level.INFO).log(message);
    }

    @Override
    public void warn(final String message) {
        this.logger.at(Level.WARNING).log(message);
    }

    @Override
    public void warn(final String message, final Throwable error) {
        // A null cause (callers pass ex.getCause()) logs the message alone.
        this.logger.at(Level.WARNING).withCause(error).log(message);
    }

    @Override
    public void error(final String message) {
        this.logger.at(Level.SEVERE).log(message);
    }

    @Override
    public void error(final String message, final Throwable error) {
        this.logger.at(Level.SEVERE).withCause(error).log(message);
    }

    @Override
    public void debug(final String message) {
        if (this.debug) {
            // The prefix is the only thing that tells these lines apart from ordinary INFO output.
            this.logger.at(Level.INFO).log("[Debug] " + message);
        }
    }

    @Override
    public void setDebug(final boolean debug) {
        this.debug = debug;
    }
}
