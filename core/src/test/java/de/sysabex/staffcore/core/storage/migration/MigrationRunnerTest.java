/*
 * Tests the SQL script splitter and the migration runner against SQLite in a temporary directory.
 * The scripts live under a separate class loader root, and the test changes one script after it
 * was applied to trigger the runner's checksum check.
 */
package de.sysabex.staffcore.core.storage.migration;

import de.sysabex.staffcore.core.config.StorageSettings;
import de.sysabex.staffcore.core.storage.Database;
import de.sysabex.staffcore.core.storage.Sql;
import de.sysabex.staffcore.core.storage.StorageType;
import de.sysabex.staffcore.testing.TestPlatform;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MigrationRunnerTest {
    @TempDir
    Path dir;

    @Test
    void scriptsSplitOutsideQuotesAndComments() {
        // Semicolons inside quotes stay in the statement, a doubled quote stays escaped, and
        // comments, even ones with semicolons, are dropped along with empty statements.
        assertEquals(List.of("CREATE TABLE t (a TEXT DEFAULT 'x;y')", "INSERT INTO t VALUES ('it''s')"),
                SqlScriptSplitter.split("-- header; not a statement\nCREATE TABLE t (a TEXT DEFAULT 'x;y');\n"
                        + "/* block; */ INSERT INTO t VALUES ('it''s');\n;  \n-- trailing"));
    }

    @Test
    void appliesByVersionAndRefusesAChangedScript() throws Exception {
        final Path scripts = Files.createDirectories(this.dir.resolve("res/db/migrations/demo/sqlite"));
        // The index order does not matter: version 2 needs the table of version 1.
        Files.writeString(scripts.resolve("index.txt"), "# demo\nV2__fill.sql\nV1__create.sql\n");
        // {prefix} is replaced by the configured table prefix "t_", so the table becomes t_demo.
        Files.writeString(scripts.resolve("V1__create.sql"), "CREATE TABLE {prefix}demo (v INTEGER);");
        Files.writeString(scripts.resolve("V2__fill.sql"), "INSERT INTO {prefix}demo VALUES (2);");

        final TestPlatform platform = new TestPlatform(this.dir);
        try (Database database = Database.open(StorageSettings.builder().type(StorageType.parse("sqlite"))
                .tablePrefix("t_").sqliteFile("m.db").build(), this.dir, getClass().getClassLoader(), platform.logger());
             URLClassLoader loader = new URLClassLoader(new URL[] {this.dir.resolve("res").toUri().toURL()}, null)) {
            final MigrationRunner runner = new MigrationRunner(database, platform.logger());
            // migrate returns how many scripts it applied: 2 the first time and 0 once both are
            // recorded.
            assertEquals(2, runner.migrate("demo", loader));
            assertEquals(0, runner.migrate("demo", loader));
            assertEquals(2L, new Sql(database).queryLong("SELECT v FROM t_demo"));

            // The applied V1 now differs from what was recorded, so the next migrate must refuse
            // with a checksum error rather than skip it.
            Files.writeString(scripts.resolve("V1__create.sql"), "CREATE TABLE {prefix}demo (v TEXT);");
            final MigrationException refused = assertThrows(MigrationException.class, () -> runner.migrate("demo", loader));
            assertTrue(refused.getMessage().toLowerCase().contains("checksum"), refused.getMessage());
        }
    }
}
