// Stand-in for the Velocity API (com.velocitypowered.api.command.Command), only what StaffCore uses.
package com.velocitypowered.api.command;

public interface Command {
}
