/*
 * Contract for a command. The name and permission are required; aliases, description, default
 * permission state and suggestions fall back to empty or false.
 */
package de.sysabex.staffcore.core.command;

import java.util.Collections;
import java.util.List;

public interface StaffCommand {

    String name();

    default List<String> aliases() {
        return Collections.emptyList();
    }

    String permission();

    default boolean permissionDefault() {
        return false;
    }

    default String description() {
        return "";
    }

    void execute(CommandInvocation invocation);

    default List<String> suggest(CommandInvocation invocation) {
        return Collections.emptyList();
    }
}
