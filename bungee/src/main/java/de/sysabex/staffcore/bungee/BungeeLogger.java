/*
 * Forwards the core's PluginLogger calls to a java.util.logging Logger, with warn at WARNING and
 * error at SEVERE. The Throwable overloads pass the cause, so its stack trace is logged.
 */
package de.sysabex.staffcore.bungee;

import de.sysabex.staffcore.core.platform.PluginLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The core's logger over the plugin's java.util.logging logger. Debug lines are logged at INFO,
 * because the proxy's console does not show FINE records.
 */
final class BungeeLogger implements PluginLogger {

    private final Logger logger;
    /**
     * Volatile because setDebug and debug may run on different threads. It is false until
     * setDebug(true), so debug lines are dropped by default.
     */
    private volatile boolean debug;

    BungeeLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warning(message);
    }

    @Override
    public void warn(String message, Throwable error) {
        // A null cause logs the message alone.
        logger.log(Level.WARNING, message, error);
    }

    @Override
    public void error(String message) {
        logger.severe(message);
    }

    @Override
    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }

    @Override
    public void debug(String message) {
        // The [Debug] prefix is the only thing that sets these lines apart from ordinary INFO
        // output.
        if (debug) logger.info("[Debug] " + message);
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
