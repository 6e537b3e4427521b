// Stand-in for the Hytale server API (CommandRegistration), only the members StaffCore calls.
package com.hypixel.hytale.server.core.command.system;

/** Handle of a registered command. */
public interface CommandRegistration {

    void unregister();
}
