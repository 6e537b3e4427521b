// Stand-in for the Velocity API (com.velocitypowered.api.proxy.server.ServerPing), only what StaffCore uses.
package com.velocitypowered.api.proxy.server;

import net.kyori.adventure.text.Component;

/** The server-list answer: description (MOTD) and version label. */
public final class ServerPing {

    private final Component description;
    private final Version version;

    public ServerPing(final Component description, final Version version) {
        this.description = description;
        this.version = version;
    }

    public Component getDescriptionComponent() {
        return this.description;
    }

    public Version getVersion() {
        return this.version;
    }

    public Builder asBuilder() {
        return new Builder(this.description, this.version);
    }

    public static final class Builder {

        private Component description;
        private Version version;

        private Builder(final Component description, final Version version) {
            this.description = description;
            this.version = version;
        }

        public Builder description(final Component description) {
            this.description = description;
            return this;
        }

        public Builder version(final Version version) {
            this.version = version;
            return this;
        }

        /**
         * This builder accepts a null description or version and builds with it, unlike
         * Velocity's, whose build() throws IllegalStateException when either is missing.
         */
        public ServerPing build() {
            return new ServerPing(this.description, this.version);
        }
    }

    public static final class Version {

        private final int protocol;
        private final String name;

        public Version(final int protocol, final String name) {
            this.protocol = protocol;
            this.name = name;
        }

        public int getProtocol() {
            return this.protocol;
        }

        public String getName() {
            return this.name;
        }
    }
}
