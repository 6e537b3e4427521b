package de.sysabex.staffcore.core.storage.migration;

import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.storage.Database;
import de.sysabex.staffcore.core.storage.SqlDialect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/**
 * The database migration runner with its own versioning table: the migrations are plain SQL files
 * that are applied in version order. On MySQL a named lock (see {@link #acquireLock}) keeps several
 * servers sharing one database from migrating at the same time.
 *
 * <h3>Directory layout</h3>
 * <pre>
 * db/migrations/&lt;module&gt;/&lt;mysql|sqlite&gt;/index.txt        → list of files, one per line
 * db/migrations/&lt;module&gt;/&lt;mysql|sqlite&gt;/V1__initial_schema.sql
 * </pre>
 * Version numbers start at 1 and must be unique; {@code {prefix}} in the scripts is replaced with
 * the configured table prefix. The {@code index.txt} lists the scripts because classpath resources
 * inside a JAR cannot be enumerated.
 *
 * <h3>History table {@code schema_history}</h3>
 * Prefixed like all tables, with the columns module, version, description, script, checksum,
 * installed_at, execution_ms. On SQLite each migration runs in one transaction together with its
 * history entry.
 */
public final class MigrationRunner {

    public static final String HISTORY_TABLE = "schema_history";

    /**
     * V3__add_notes.sql yields version 3 and description "add notes". The name part allows only
     * letters, digits and underscores.
     */
    private static final Pattern FILE_NAME = Pattern.compile("V(\\d+)__([A-Za-z0-9_]+)\\.sql");
    private static final String LOCK_NAME = "staffcore_migrations";
    /**
     * How long one server waits for another server's migration to finish before giving up.
     */
    private static final int LOCK_TIMEOUT_SECONDS = 60;

    private final Database database;
    private final PluginLogger logger;

    public MigrationRunner(Database database, PluginLogger logger) {
        this.database = database;
        this.logger = logger;
    }

    /**
     * Loads all available migrations of a module (from the resources of {@code classLoader}),
     * sorted by version.
     */
    public List<Migration> load(String module, ClassLoader classLoader) throws MigrationException {
        String base = "db/migrations/" + module + "/" + database.dialect().migrationFolder() + "/";
        // A module without an index.txt for this dialect has no migrations and gets an empty list.
        String index = readResource(classLoader, base + "index.txt");
        List<Migration> migrations = new ArrayList<>();
        if (index == null) {
            return migrations;
        }

        Set<Integer> versions = new HashSet<>();
        // readResource has already normalized line ends to \n, and trim also drops surrounding
        // whitespace.
        for (String rawLine : index.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Matcher matcher = FILE_NAME.matcher(line);
            if (!matcher.matches()) {
                throw new MigrationException("Invalid migration file name in " + base + "index.txt: "
                        + line + " (expected V<n>__<name>.sql)");
            }
            int version = Integer.parseInt(matcher.group(1));
            // Version 0, negative values and repeats within one index are rejected. Gaps between
            // versions are allowed.
            if (version <= 0 || !versions.add(version)) {
                throw new MigrationException("Duplicate or invalid migration version " + version + " in " + base);
            }
            String script = readResource(classLoader, base + line);
            if (script == null) {
                throw new MigrationException("Migration listed in index.txt not found: " + base + line);
            }
            migrations.add(new Migration(module, version, matcher.group(2).replace('_', ' '),
                    line, script, checksum(script)));
        }
        // Index order does not matter; execution order is by version.
        migrations.sort(Comparator.comparingInt(Migration::version));
        return migrations;
    }

    /**
     * Applies all pending migrations of {@code module}. Returns the number of scripts that were
     * executed (0 if already up to date). On an error the remaining migrations of this module are
     * not run.
     */
    public int migrate(String module, ClassLoader classLoader) throws MigrationException {
        List<Migration> migrations = load(module, classLoader);
        if (migrations.isEmpty()) {
            return 0;
        }
        // On SQLite this holds the pool's only connection for the whole run, so other code waits
        // for a connection until migrate returns.
        try (Connection connection = database.connection()) {
            // The table is created before the lock is taken, because CREATE TABLE IF NOT EXISTS
            // can run on several servers at once.
            createHistoryTable(connection);
            // Lock and release must use the same connection, because MySQL named locks belong to
            // the session that took them.
            acquireLock(connection);
            try {
                return apply(connection, module, migrations);
            } finally {
                releaseLock(connection);
            }
        } catch (SQLException ex) {
            throw new MigrationException("Database error while migrating module '" + module + "': " + ex.getMessage(), ex);
        }
    }

    private int apply(Connection connection, String module, List<Migration> migrations)
            throws SQLException, MigrationException {
        // Maps each version already recorded for this module to its stored checksum.
        Map<Integer, Long> applied = appliedVersions(connection, module);
        // The list is sorted, so the last entry holds the highest version this build knows.
        int highestKnown = migrations.get(migrations.size() - 1).version();
        for (Map.Entry<Integer, Long> entry : applied.entrySet()) {
            if (entry.getKey() > highestKnown) {
                // database from a newer StaffCore version - nothing to do for us, but worth a
                // warning
                logger.warn("Database of module '" + module + "' has schema version "
                        + entry.getKey() + ", this version only knows up to " + highestKnown
                        + ". Was StaffCore downgraded?");
            }
        }

        int count = 0;
        for (Migration migration : migrations) {
            // A version missing from the history is applied even if higher versions are already
            // recorded.
            Long appliedChecksum = applied.get(migration.version());
            if (appliedChecksum != null) {
                // The Long is unboxed here, so the checksums are compared by value.
                if (appliedChecksum != migration.checksum()) {
                    // migration changed after it had been applied - fail right away
                    throw new MigrationException("Migration " + module + "/" + migration.fileName()
                            + " was changed after it had been applied (checksum mismatch).");
                }
                continue;
            }
            // An exception ends the loop, so later versions stay pending until the next run.
            execute(connection, migration);
            count++;
        }
        return count;
    }

    private void execute(Connection connection, Migration migration) throws SQLException, MigrationException {
        // Substitution happens only here, after the checksum was taken on the raw script.
        String sql = migration.script().replace("{prefix}", database.tablePrefix());
        List<String> statements = SqlScriptSplitter.split(sql);
        // Only SQLite wraps a migration in a transaction. MySQL commits DDL implicitly, so a
        // failure mid-script leaves the earlier statements applied and no history row written.
        boolean transactional = database.dialect() == SqlDialect.SQLITE;
        // Saved so the pooled connection goes back in its previous auto-commit state.
        boolean previousAutoCommit = connection.getAutoCommit();
        long start = System.currentTimeMillis();
        logger.info("Migrating " + migration.module() + " to version " + migration.version()
                + " (" + migration.description() + ")");
        try {
            if (transactional) {
                connection.setAutoCommit(false);
            }
            try (Statement statement = connection.createStatement()) {
                for (String part : statements) {
                    try {
                        statement.execute(part);
                    } catch (SQLException ex) {
                        throw new MigrationException("Migration " + migration.module()
                                + "/" + migration.fileName() + " failed: " + ex.getMessage()
                                + "\nStatement: " + part, ex);
                    }
                }
            }
            // On SQLite the history row is written in the same transaction as the script, so
            // either both are stored or neither is.
            recordHistory(connection, migration, System.currentTimeMillis() - start);
            if (transactional) {
                connection.commit();
            }
        } catch (SQLException | MigrationException | RuntimeException ex) {
            if (transactional) {
                connection.rollback();
            }
            throw ex;
        } finally {
            if (transactional) {
                connection.setAutoCommit(previousAutoCommit);
            }
        }
    }

    /**
     * The primary key on (module, version) makes a second history row for the same version fail.
     */
    private void createHistoryTable(Connection connection) throws SQLException {
        // valid in both MySQL and SQLite
        String sql = "CREATE TABLE IF NOT EXISTS " + database.table(HISTORY_TABLE) + " ("
                + "module VARCHAR(64) NOT NULL, "
                + "version INT NOT NULL, "
                + "description VARCHAR(200) NOT NULL, "
                + "script VARCHAR(200) NOT NULL, "
                + "checksum BIGINT NOT NULL, "
                + "installed_at BIGINT NOT NULL, "
                + "execution_ms BIGINT NOT NULL, "
                + "PRIMARY KEY (module, version)"
                + ")";
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    private Map<Integer, Long> appliedVersions(Connection connection, String module) throws SQLException {
        Map<Integer, Long> result = new HashMap<>();
        String sql = "SELECT version, checksum FROM " + database.table(HISTORY_TABLE) + " WHERE module = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, module);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    // CRC32 values range from 0 to 4294967295, which BIGINT and getLong hold
                    // without sign loss.
                    result.put(rs.getInt(1), rs.getLong(2));
                }
            }
        }
        return result;
    }

    private void recordHistory(Connection connection, Migration migration, long executionMillis) throws SQLException {
        String sql = "INSERT INTO " + database.table(HISTORY_TABLE)
                + " (module, version, description, script, checksum, installed_at, execution_ms)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, migration.module());
            statement.setInt(2, migration.version());
            statement.setString(3, migration.description());
            statement.setString(4, migration.fileName());
            statement.setLong(5, migration.checksum());
            // installed_at is stored as epoch milliseconds.
            statement.setLong(6, System.currentTimeMillis());
            statement.setLong(7, executionMillis);
            statement.executeUpdate();
        }
    }

    /**
     * MySQL: migration lock across all servers that share the database, so that two servers do
     * not migrate in parallel. SQLite: no lock, the pool has only a single connection.
     */
    private void acquireLock(Connection connection) throws SQLException, MigrationException {
        if (database.dialect() != SqlDialect.MYSQL) {
            return;
        }
        // GET_LOCK blocks until the lock is acquired or the timeout runs out
        try (PreparedStatement statement = connection.prepareStatement("SELECT GET_LOCK(?, ?)")) {
            statement.setString(1, lockName());
            statement.setInt(2, LOCK_TIMEOUT_SECONDS);
            try (ResultSet rs = statement.executeQuery()) {
                // GET_LOCK returns 1 on success, 0 on timeout and NULL on error. getInt maps NULL
                // to 0, so both failure cases land here.
                if (!rs.next() || rs.getInt(1) != 1) {
                    throw new MigrationException("Could not get migration lock within " + LOCK_TIMEOUT_SECONDS
                            + "s (another server is migrating?)");
                }
            }
        }
    }

    private void releaseLock(Connection connection) {
        if (database.dialect() != SqlDialect.MYSQL) {
            return;
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT RELEASE_LOCK(?)")) {
            statement.setString(1, lockName());
            // The result is not checked, and a failure is only logged, so releasing the lock in
            // the finally block cannot replace the migration's own outcome.
            statement.executeQuery().close();
        } catch (SQLException ex) {
            logger.warn("Could not release migration lock", ex);
        }
    }

    private String lockName() {
        // table prefix in the name: instances with different prefixes can share one MySQL schema
        return LOCK_NAME + "_" + database.tablePrefix();
    }

    static long checksum(String script) {
        CRC32 crc = new CRC32();
        // CRLF is folded to LF, so the same script with Windows line endings gets the same
        // checksum.
        crc.update(script.replace("\r\n", "\n").getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private static String readResource(ClassLoader classLoader, String path) throws MigrationException {
        try (InputStream in = classLoader.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    out.append(buffer, 0, read);
                }
            }
            // Normalized here as well, so index lines and scripts never carry \r\n.
            return out.toString().replace("\r\n", "\n");
        } catch (IOException ex) {
            throw new MigrationException("Could not read " + path, ex);
        }
    }
}
