/*
 * Forwards the core's PluginLogger calls to a java.util.logging Logger, with warn at WARNING and
 * error at SEVERE. The overloads that take a Throwable pass it to log, so its stack trace is
 * printed. Debug output is gated by a flag that setDebug can change from any thread.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.platform.PluginLogger;

import java.util.logging.Level;
import java.util.logging.Logger;

/** {@link PluginLogger} over the plugin's java.util.logging logger. */
final class BukkitLogger implements PluginLogger {

    private final Logger logger;
    /**
     * Volatile, so a change made by setDebug on one thread is seen by debug calls on other
     * threads. It starts false, so debug lines are dropped until debug is switched on.
     */
    private volatile boolean debug;

    BukkitLogger(Logger logger) {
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
        // Bukkit consoles hide FINE records, so debug output goes out at INFO while debug is on.
        if (debug) {
            logger.info("[Debug] " + message);
        }
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
