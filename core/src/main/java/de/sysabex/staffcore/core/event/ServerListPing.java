package de.sysabex.staffcore.core.event;

import net.kyori.adventure.text.Component;

/**
 * The server list response that ping handlers may change -- the MOTD and the version text. Both are
 * optional and stay null unless a handler sets them.
 */
public final class ServerListPing {
    /**
     * Mutable and unsynchronized; firePing creates one per call and hands it to the handlers one
     * after another.
     */
    private Component motd;
    private Component versionText;

    public Component motd() {
        return motd;
    }

    public void motd(Component motd) {
        this.motd = motd;
    }

    public Component versionText() {
        return versionText;
    }

    public void versionText(Component versionText) {
        this.versionText = versionText;
    }

    /** True when either component has been set. */
    public boolean changed() {
        // Callers can check this to leave the platform's default response untouched when no
        // handler set anything.
        return motd != null || versionText != null;
    }
}
