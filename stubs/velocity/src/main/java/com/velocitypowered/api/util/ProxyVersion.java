// Stand-in for the Velocity API (com.velocitypowered.api.util.ProxyVersion), only what StaffCore uses.
package com.velocitypowered.api.util;

public final class ProxyVersion {

    private final String name;
    private final String version;

    /**
     * Velocity's ProxyVersion also carries a vendor; this one has none.
     */
    public ProxyVersion(final String name, final String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }
}
