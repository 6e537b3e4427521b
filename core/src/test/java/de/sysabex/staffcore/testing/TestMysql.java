/*
 * Points tests at a MariaDB server named by environment variables. Host and port come from
 * STAFFCORE_TEST_MYSQL, while database, user and password come from their own variables with
 * fallbacks. A test calls assume first, then may clear a database, load a SQL resource into it and
 * write a config.yml so StaffCore in the data directory uses that database. clear and load both
 * open their own connection through connect.
 */
package de.sysabex.staffcore.testing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Assumptions;

/**
 * The MariaDB server that .ci/mariadb starts, named by the STAFFCORE_TEST_MYSQL* variables it
 * prints. Without them every test that calls {@link #assume()} is skipped, so a machine without
 * MariaDB still passes the build.
 */
public final class TestMysql {
    /** host:port, e.g. 127.0.0.1:3307. */
    private static final String ADDRESS = System.getenv("STAFFCORE_TEST_MYSQL");
    /**
     * The database names are read once when the class loads, and the defaults apply when the
     * variables are unset.
     */
    public static final String DATABASE = env("STAFFCORE_TEST_MYSQL_DATABASE", "staffcore_test");
    public static final String LEGACY_DATABASE = env("STAFFCORE_TEST_MYSQL_LEGACY_DATABASE", "staffcore_legacy");

    private TestMysql() {
    }

    public static void assume() {
        // A blank value counts as unset, so an empty variable also skips the test.
        Assumptions.assumeTrue(ADDRESS != null && !ADDRESS.isBlank(), "STAFFCORE_TEST_MYSQL is not set");
    }

    public static String host() {
        return ADDRESS.substring(0, ADDRESS.lastIndexOf(':'));
    }

    public static int port() {
        return Integer.parseInt(ADDRESS.substring(ADDRESS.lastIndexOf(':') + 1));
    }

    public static String user() {
        return env("STAFFCORE_TEST_MYSQL_USER", "root");
    }

    public static String password() {
        return env("STAFFCORE_TEST_MYSQL_PASSWORD", "");
    }

    /** The YAML lines of a connection to {@code database}, indented for a config node. */
    public static String connectionYaml(final String indent, final String database) {
        // The password is written in quotes, so the empty default stays an empty string in YAML
        // instead of becoming a null value. User and password are read from the environment again
        // on every call.
        return indent + "host: " + host() + "\n" + indent + "port: " + port() + "\n"
                + indent + "database: " + database + "\n" + indent + "username: " + user() + "\n"
                + indent + "password: \"" + password() + "\"\n";
    }

    /** Writes config.yml into the data directory: StaffCore on the test database. */
    public static void writeCoreConfig(final Path data) throws IOException {
        Files.createDirectories(data);
        // The sc_ prefix matches the table names the module tests query, such as sc_tickets.
        Files.writeString(data.resolve("config.yml"), "storage:\n  type: mysql\n  table-prefix: sc_\n  mysql:\n"
                + connectionYaml("    ", DATABASE) + "  pool:\n    maximum-pool-size: 4\n    minimum-idle: 1\n");
    }

    public static Connection connect(final String database) throws SQLException {
        final Properties properties = new Properties();
        properties.setProperty("user", user());
        properties.setProperty("password", password());
        // The bundled driver is called directly instead of through DriverManager, and the address
        // goes into the URL exactly as given, host:port.
        return new de.sysabex.staffcore.libs.mariadb.Driver()
                .connect("jdbc:mariadb://" + ADDRESS + "/" + database, properties);
    }

    /** Drops every table of the database, so each test starts from an empty one. */
    public static void clear(final String database) throws SQLException {
        try (Connection connection = connect(database); Statement statement = connection.createStatement()) {
            final List<String> tables = new ArrayList<>();
            // DATABASE() is the schema named in the connection URL, so only its tables are listed.
            // Names are collected first so the result set is closed before DROP runs on the same
            // Statement, which would otherwise close it.
            try (var rs = statement.executeQuery("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (final String table : tables) {
                statement.execute("DROP TABLE `" + table + "`");
            }
        }
    }

    /** Runs a test resource of statements that each end with ';' at the end of a line. */
    public static void load(final String database, final String resource) throws Exception {
        final String script;
        try (InputStream in = TestMysql.class.getResourceAsStream(resource)) {
            // Lines that start with "--" are blanked first, so a ';' at the end of a comment line
            // cannot split a statement.
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        }
        try (Connection connection = connect(database); Statement statement = connection.createStatement()) {
            // A statement ends at ';' followed by whitespace that reaches a newline. A ';' in the
            // middle of a line does not split, and blank pieces, such as the one after the final
            // ';', are skipped.
            for (final String sql : script.split(";\\s*\\n")) {
                if (!sql.isBlank()) {
                    statement.execute(sql);
                }
            }
        }
    }

    /**
     * Only an unset variable falls back, while a variable set to an empty value is returned as it
     * is.
     */
    private static String env(final String name, final String fallback) {
        final String value = System.getenv(name);
        return value == null ? fallback : value;
    }
}
