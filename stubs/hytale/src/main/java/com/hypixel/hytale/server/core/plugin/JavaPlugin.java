// Stand-in for the Hytale server API (JavaPlugin), only the members StaffCore calls.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandManager;

import java.nio.file.Path;

/** Base of a plugin: the server calls setup, then start, and shutdown when it stops. */
public abstract class JavaPlugin {

    private final JavaPluginInit init;

    protected JavaPlugin(final JavaPluginInit init) {
        this.init = init;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    public HytaleLogger getLogger() {
        return this.init.logger;
    }

    public Path getDataDirectory() {
        return this.init.dataDirectory;
    }

    public EventRegistry getEventRegistry() {
        return this.init.events;
    }

    /** Commands registered here go straight into the server's command manager. */
    public CommandManager getCommandRegistry() {
        return CommandManager.get();
    }
}
