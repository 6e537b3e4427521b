/*
 * Adapts the plugin's logging interface to the SLF4J logger that the proxy supplies. The error and
 * warning calls pass straight through. Debug output goes through a switch that setDebug turns on
 * and off.
 */
package de.sysabex.staffcore.velocity;

import de.sysabex.staffcore.core.platform.PluginLogger;

import org.slf4j.Logger;

/**
 * {@link PluginLogger} on the SLF4J logger Velocity hands to the plugin.
 */
final class VelocityLogger implements PluginLogger {

    private final Logger logger;
    /**
     * Follows the config's debug switch. Volatile because a reload sets it while other threads
     * log.
     */
    private volatile boolean debug;

    VelocityLogger(final Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(final String message) {
        this.logger.info(message);
    }

    @Override
    public void warn(final String message) {
        this.logger.warn(message);
    }

    @Override
    public void warn(final String message, final Throwable error) {
        // The throwable goes to SLF4J as its own argument, so the stack trace is logged along with
        // the message.
        this.logger.warn(message, error);
    }

    @Override
    public void error(final String message) {
        this.logger.error(message);
    }

    @Override
    public void error(final String message, final Throwable error) {
        this.logger.error(message, error);
    }

    @Override
    public void debug(final String message) {
        // Logged at info level, because the proxy's logging setup usually hides SLF4J debug; the
        // config switch alone decides.
        if (this.debug) {
            // The "[Debug] " prefix is the only thing that sets these lines apart from ordinary
            // info output.
            this.logger.info("[Debug] " + message);
        }
    }

    @Override
    public void setDebug(final boolean debug) {
        this.debug = debug;
    }
}
