/*
 * Logging interface with info, warn, error and debug levels, plus a debug toggle.
 */
package de.sysabex.staffcore.core.platform;

public interface PluginLogger {

    void info(String message);

    void warn(String message);

    void warn(String message, Throwable error);

    void error(String message);

    void error(String message, Throwable error);

    void debug(String message);

    void setDebug(boolean debug);
}
