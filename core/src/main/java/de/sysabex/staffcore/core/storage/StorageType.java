package de.sysabex.staffcore.core.storage;

import java.util.Locale;

/**
 * The databases a {@code storage.type} can name. Everything but SQLite goes through the MariaDB
 * driver and the MySQL dialect.
 */
public enum StorageType {

    SQLITE(SqlDialect.SQLITE),
    MYSQL(SqlDialect.MYSQL),
    MARIADB(SqlDialect.MYSQL);

    private final SqlDialect dialect;

    StorageType(SqlDialect dialect) {
        this.dialect = dialect;
    }

    /**
     * Case-insensitive, so "SQLite" and "mysql" both work in a config file.
     *
     * @throws IllegalArgumentException for an unknown or missing type, which the config loader
     *                                  reports as a broken config instead of silently picking one
     */
    public static StorageType parse(String value) {
        if (value != null) {
            String name = value.trim().toUpperCase(Locale.ROOT);
            for (StorageType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown storage type '" + value + "' (sqlite, mysql or mariadb)");
    }

    public SqlDialect dialect() {
        return dialect;
    }
}
