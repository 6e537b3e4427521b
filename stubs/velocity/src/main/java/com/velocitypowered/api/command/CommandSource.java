// Stand-in for the Velocity API (com.velocitypowered.api.command.CommandSource), only what StaffCore uses.
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;

import net.kyori.adventure.audience.Audience;

/** Who runs a command: the console or a player. Messages arrive through Audience.sendMessage. */
public interface CommandSource extends Audience, PermissionSubject {
}
