// Stand-in for the Velocity API (com.velocitypowered.api.permission.Tristate), only what StaffCore uses.
package com.velocitypowered.api.permission;

/** A permission value: set to true, set to false, or not set at all. */
public enum Tristate {
    TRUE,
    FALSE,
    UNDEFINED;

    public boolean asBoolean() {
        return this == TRUE;
    }
}
