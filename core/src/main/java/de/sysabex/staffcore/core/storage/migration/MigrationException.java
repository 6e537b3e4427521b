package de.sysabex.staffcore.core.storage.migration;

/**
 * A migration could not be loaded or applied. Checked, so the callers that enable the core and
 * the modules have to decide what a failed schema means for them.
 */
public final class MigrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
