package de.sysabex.staffcore.core.storage;

/**
 * Unchecked wrapper for database failures in {@link Sql}'s instance methods, so service code can
 * use the database without declaring SQLException and still catch a failed write where it matters.
 */
public final class StorageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
