/*
 * Checked failure thrown by enable, carrying a readable reason and the underlying cause.
 */
package de.sysabex.staffcore.core;

public final class StartupException extends Exception {

    private static final long serialVersionUID = 1L;

    public StartupException(String message, Throwable cause) {
        super(message, cause);
    }
}
