package de.sysabex.staffcore.core.menu;

import de.sysabex.staffcore.core.platform.PlatformPlayer;

/** Reacts to clicks in a {@link ContainerView}. */
public interface ViewListener {

    /**
     * A click is either allowed whole or denied. A listener that only needs click can leave
     * clicked and closed as the default no-ops.
     */
    enum Result {
        /** The click may go ahead. */
        ALLOW,
        /** The click is denied. */
        CANCEL
    }

    /** Decides a click before it changes anything. */
    Result click(ViewClick click);

    /** Called after a click was handled. */
    default void clicked(ViewClick click) {
    }

    /** Called when the viewer closed the view. */
    default void closed(PlatformPlayer viewer) {
    }
}
