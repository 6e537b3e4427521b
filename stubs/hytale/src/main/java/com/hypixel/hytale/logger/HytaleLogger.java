// Stand-in for the Hytale server API (com.hypixel.hytale.logger.HytaleLogger), only the members StaffCore calls.
package com.hypixel.hytale.logger;

import com.hypixel.hytale.server.core.plugin.StandInServer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

/** A plugin's logger: {@code at(level).withCause(error).log(message)} prints to the server console. */
public final class HytaleLogger {

    private final String name;

    public HytaleLogger(final String name) {
        this.name = name;
    }

    public Api at(final Level level) {
        return new Api(level, null);
    }

    /** One log statement being built. */
    public final class Api {

        private final Level level;
        private final Throwable cause;

        private Api(final Level level, final Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        /** A null cause logs the message alone. */
        public Api withCause(final Throwable cause) {
            return new Api(this.level, cause);
        }

        public void log(final String message) {
            final StringBuilder line = new StringBuilder("[" + this.level.getName() + "] [" + name + "] " + message);
            if (this.cause != null) {
                final StringWriter trace = new StringWriter();
                this.cause.printStackTrace(new PrintWriter(trace));
                line.append('\n').append(trace.toString().stripTrailing());
            }
            StandInServer.print(line.toString());
        }
    }
}
