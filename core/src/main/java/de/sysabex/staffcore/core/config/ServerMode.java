/*
 * Lists the three network roles and maps a configured name onto one of them. The name is trimmed
 * and upper-cased with Locale.ROOT, and the given default is returned when nothing matches.
 */
package de.sysabex.staffcore.core.config;

import java.util.Locale;

/**
 * The role of this server in a network: on its own, the proxy in front of backends, or a backend
 * behind a proxy that handles logins.
 */
public enum ServerMode {

    STANDALONE,
    PROXY,
    BACKEND;

    /**
     * Case-insensitive. A missing or unknown value gives {@code fallback}, so a typo in
     * {@code mode} does not stop the server from starting.
     */
    public static ServerMode parse(String value, ServerMode fallback) {
        if (value == null) {
            return fallback;
        }
        // Example: " backend " becomes "BACKEND" and matches BACKEND, while "backends" matches
        // nothing and returns the fallback.
        String name = value.trim().toUpperCase(Locale.ROOT);
        for (ServerMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return fallback;
    }
}
