/*
 * Forwards each PluginLogger level to the SLF4J level of the same name, and the Throwable
 * overloads pass the error as SLF4J's last argument so its stack trace is printed. Only debug is
 * filtered, by a flag the core sets through setDebug.
 */
package de.sysabex.staffcore.modded;

import de.sysabex.staffcore.core.platform.PluginLogger;

import org.slf4j.Logger;

/**
 * {@link PluginLogger} on the SLF4J logger that both modded entry points create.
 */
public final class Slf4jPluginLogger implements PluginLogger {

    private final Logger logger;
    /**
     * Follows the config's debug switch. Volatile because a reload sets it while other threads
     * log.
     */
    private volatile boolean debug;

    public Slf4jPluginLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.info(message);
    }

    @Override
    public void warn(String message) {
        logger.warn(message);
    }

    @Override
    public void warn(String message, Throwable error) {
        logger.warn(message, error);
    }

    @Override
    public void error(String message) {
        logger.error(message);
    }

    @Override
    public void error(String message, Throwable error) {
        logger.error(message, error);
    }

    @Override
    public void debug(String message) {
        // Logged at info level, because a server's logging setup usually hides SLF4J debug; the
        // config switch alone decides.
        if (debug) {
            // The flag starts false, so nothing is logged here until setDebug(true) runs; the
            // prefix keeps these lines apart from real info output.
            logger.info("[Debug] " + message);
        }
    }

    @Override
    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
