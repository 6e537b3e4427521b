package de.sysabex.staffcore.core.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Small JDBC helpers over a {@link Database}: prepared statements with positional parameters and
 * row mappers.
 *
 * <p>The instance methods borrow a pooled connection per call and throw the unchecked
 * {@link StorageException}. The static methods work on a connection the caller already holds (a
 * transaction or an import run) and keep {@link SQLException}.
 *
 * <p>Parameters: a {@link UUID} is bound as its text form and an enum as its {@code name()},
 * because both are read back from text columns; {@code null} becomes SQL NULL.
 */
public final class Sql {

    /** Maps the current row of a result set. */
    @FunctionalInterface
    public interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /** Work done on the one connection of a transaction. */
    @FunctionalInterface
    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private final Database database;

    public Sql(Database database) {
        this.database = database;
    }

    public Database database() {
        return database;
    }

    public SqlDialect dialect() {
        return database.dialect();
    }

    /** The prefixed table name. */
    public String table(String name) {
        return database.table(name);
    }

    /** Runs an INSERT/UPDATE/DELETE and returns the number of affected rows. */
    public int update(String sql, Object... params) {
        try (Connection connection = database.connection()) {
            return update(connection, sql, params);
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    /** All rows, in a mutable list. */
    public <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
        try (Connection connection = database.connection()) {
            return query(connection, sql, mapper, params);
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    /** The first row, or null when there is none. */
    public <T> T queryFirst(String sql, RowMapper<T> mapper, Object... params) {
        try (Connection connection = database.connection();
             PreparedStatement statement = prepare(connection, sql, params)) {
            statement.setMaxRows(1);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? mapper.map(rs) : null;
            }
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    /** The first column of the first row as a number (e.g. a COUNT), 0 when there is no row. */
    public long queryLong(String sql, Object... params) {
        Long value = queryFirst(sql, rs -> rs.getLong(1), params);
        return value == null ? 0L : value;
    }

    /**
     * Runs {@code work} on one connection with auto-commit off: committed when it returns, rolled
     * back when it throws. Inside, only the given connection may be used, because on SQLite the
     * pool has exactly one and a nested call would wait for it until the timeout.
     */
    public <T> T transaction(Work<T> work) {
        try (Connection connection = database.connection()) {
            boolean previousAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                T result = work.run(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException ex) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackFailure) {
                    ex.addSuppressed(rollbackFailure);
                }
                throw ex;
            } finally {
                connection.setAutoCommit(previousAutoCommit);
            }
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    public static int update(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params)) {
            return statement.executeUpdate();
        }
    }

    public static <T> List<T> query(Connection connection, String sql, RowMapper<T> mapper, Object... params)
            throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, params);
             ResultSet rs = statement.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(mapper.map(rs));
            }
            return rows;
        }
    }

    /** A UUID stored as text, or null for SQL NULL. */
    public static UUID getUuid(ResultSet rs, String column) throws SQLException {
        String value = rs.getString(column);
        return value == null ? null : UUID.fromString(value);
    }

    /** A number column that may be NULL; getLong alone would turn NULL into 0. */
    public static Long getNullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... params)
            throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                bind(statement, i + 1, params[i]);
            }
            return statement;
        } catch (SQLException | RuntimeException ex) {
            statement.close();
            throw ex;
        }
    }

    private static void bind(PreparedStatement statement, int index, Object value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.NULL);
        } else if (value instanceof UUID || value instanceof Enum<?>) {
            statement.setString(index, value instanceof Enum<?> ? ((Enum<?>) value).name() : value.toString());
        } else if (value instanceof Boolean) {
            // stored as 1/0 in both dialects
            statement.setBoolean(index, (Boolean) value);
        } else {
            statement.setObject(index, value);
        }
    }

    private static StorageException failure(SQLException ex) {
        return new StorageException("Database error: " + ex.getMessage(), ex);
    }
}
