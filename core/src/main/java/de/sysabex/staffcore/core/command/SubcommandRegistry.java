/*
 * Thread-safe map of /staffcore extension subcommands keyed by exact name. The TreeMap keeps them
 * sorted, so names() returns them alphabetically.
 */
package de.sysabex.staffcore.core.command;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class SubcommandRegistry {

    private final Map<String, StaffCommand> subcommands = new TreeMap<>();

    public synchronized void register(StaffCommand command) {
        // putIfAbsent keeps the first registration. A second one with the same name throws and
        // leaves the first in place.
        if (this.subcommands.putIfAbsent(command.name(), command) != null) {
            throw new IllegalStateException("/staffcore " + command.name() + " is already registered");
        }
    }

    public synchronized void unregister(String name) {
        this.subcommands.remove(name);
    }

    public synchronized StaffCommand get(String name) {
        return this.subcommands.get(name);
    }

    public synchronized Set<String> names() {
        return new TreeSet<>(this.subcommands.keySet());
    }

    public synchronized void clear() {
        this.subcommands.clear();
    }
}
