package de.sysabex.staffcore.core.event;

import net.kyori.adventure.text.Component;

/**
 * Outcome of a {@link LoginAttempt}: allowed, or denied with a message.
 */
public final class LoginResult {
    /**
     * allow() always returns this shared instance, whose message() is null.
     */
    private static final LoginResult ALLOWED = new LoginResult(true, null);

    private final boolean allowed;
    private final Component message;

    private LoginResult(boolean allowed, Component message) {
        this.allowed = allowed;
        this.message = message;
    }

    public static LoginResult allow() {
        return ALLOWED;
    }

    /** Denies the login with the given message. */
    public static LoginResult deny(Component message) {
        // Each denial is a new instance. The message is stored as given, without a null check.
        return new LoginResult(false, message);
    }

    public boolean allowed() {
        return allowed;
    }

    public Component message() {
        return message;
    }
}
