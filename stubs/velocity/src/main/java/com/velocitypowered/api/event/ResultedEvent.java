// Stand-in for the Velocity API (com.velocitypowered.api.event.ResultedEvent), only what StaffCore uses.
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent {

    /** Allowed, or denied with the reason shown to the player. */
    final class ComponentResult {

        private static final ComponentResult ALLOWED = new ComponentResult(null);

        private final Component reason;

        private ComponentResult(final Component reason) {
            this.reason = reason;
        }

        public boolean isAllowed() {
            return this.reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(this.reason);
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        /**
         * A null reason gives an allowed result in this stub, unlike Velocity, which rejects a
         * null reason.
         */
        public static ComponentResult denied(final Component reason) {
            return new ComponentResult(reason);
        }
    }
}
