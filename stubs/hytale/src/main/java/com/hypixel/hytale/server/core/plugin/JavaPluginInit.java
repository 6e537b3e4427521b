// Stand-in for the Hytale server API (JavaPluginInit), only the members StaffCore calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;

import java.nio.file.Path;

/** What the server gives a plugin it loads: its logger, data directory and event registry. */
public final class JavaPluginInit {

    final HytaleLogger logger;
    final Path dataDirectory;
    final EventRegistry events = new EventRegistry();

    JavaPluginInit(final String name, final Path dataDirectory) {
        this.logger = new HytaleLogger(name);
        this.dataDirectory = dataDirectory;
    }
}
