/*
 * Enumerates the supported server platforms; each constant has a fixed flag that isProxy reports,
 * true only for the two proxy entries.
 */
package de.sysabex.staffcore.api;

public enum PlatformType {
    BUKKIT(false),
    BUNGEECORD(true),
    VELOCITY(true),
    FABRIC(false),
    NEOFORGE(false),
    HYTALE(false);

    private final boolean proxy;

    PlatformType(boolean proxy) {
        this.proxy = proxy;
    }

    public boolean isProxy() {
        return proxy;
    }
}
