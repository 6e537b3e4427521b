package de.sysabex.staffcore.core.platform;

import de.sysabex.staffcore.core.command.StaffCommand;

/**
 * Registriert plattformübergreifende Befehle und entfernt sie wieder.
 */
public interface CommandRegistrar {

    void register(StaffCommand command);

    /**
     * Takes no owner, so it removes every command registered through this registrar.
     */
    void unregisterAll();
}
