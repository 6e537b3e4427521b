package de.sysabex.staffcore.core.storage;

/**
 * The dialects the shared SQL layer knows; each has its own migration folder.
 */
public enum SqlDialect {

    /**
     * Also used for MariaDB, because Database picks the MariaDB driver for every non-SQLite type.
     */
    MYSQL("mysql"),
    SQLITE("sqlite");

    private final String migrationFolder;

    SqlDialect(String migrationFolder) {
        this.migrationFolder = migrationFolder;
    }

    /** Subfolder below {@code db/migrations/<module>/}.*/
    public String migrationFolder() {
        return migrationFolder;
    }
}
