/*
 * Tracks the plugin's top-level commands by lowercase name and forwards each one to the platform
 * registrar. Synchronized methods keep the map and the registrar in step across threads. It also
 * provides a shared prefix filter for tab completion.
 */
package de.sysabex.staffcore.core.command;

import de.sysabex.staffcore.core.platform.CommandRegistrar;
import de.sysabex.staffcore.core.platform.PluginLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class CommandRegistry {

    private final CommandRegistrar registrar;
    private final PluginLogger logger;
    private final Map<String, StaffCommand> commands = new LinkedHashMap<>();

    public CommandRegistry(CommandRegistrar registrar, PluginLogger logger) {
        this.registrar = registrar;
        this.logger = logger;
    }

    /**
     * Names are lowercased, so Foo and foo collide. A duplicate throws before the registrar is
     * touched.
     */
    public synchronized void register(StaffCommand command) {
        final String name = command.name().toLowerCase(Locale.ROOT);

        if (this.commands.containsKey(name)) {
            throw new IllegalStateException("Command /" + name + " is already registered");
        }

        this.commands.put(name, command);
        this.registrar.register(command);

        this.logger.debug("Registered command /" + name);
    }

    /**
     * Returns a copy in registration order, so later registrations do not change a list already
     * handed out.
     */
    public synchronized List<StaffCommand> commands() {
        return Collections.unmodifiableList(new ArrayList<>(this.commands.values()));
    }

    public synchronized void unregisterAll() {
        this.registrar.unregisterAll();
        this.commands.clear();
    }

    /**
     * Case-insensitive prefix match that keeps candidate order and original casing. For example,
     * input "ba" keeps "Ban" and "back" but not "kick", and a null input matches every candidate.
     */
    public static List<String> filter(Iterable<String> candidates, String input) {
        final String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        final List<String> result = new ArrayList<>();

        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(candidate);
            }
        }

        return result;
    }
}
