/*
 * On the default SQLite storage, the import command shows its usage without arguments and answers
 * under the scimport alias too. It refuses SQLite as its source, both when reading the current
 * database and, after a reload, when import.yml names type sqlite.
 */
package de.sysabex.staffcore.module.legacyimport;

import de.sysabex.staffcore.testing.ModuleTest;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The import on SQLite; its MySQL sources and LegacyValues have their own tests. */
class LegacyImportTest extends ModuleTest {

    @Test
    void importRefusesAnSqliteDatabaseAsItsSource() throws Exception {
        start();
        assertTrue(run(this.console, "staffcoreimport").contains("/staffcoreimport <check|run>"));
        assertTrue(run(this.console, "scimport check").contains("StaffCore 3 stored its data in MySQL/MariaDB"));
        // The busy flag is freed again after each attempt.
        assertTrue(run(this.console, "staffcoreimport run").contains("MySQL/MariaDB"));

        // Overwrites import.yml; the reload makes the import read the new source settings.
        Files.writeString(this.data.resolve("config/import.yml"), "source:\n  use-current-database: false\n  type: sqlite\n");
        run(this.console, "staffcore reload");
        assertTrue(run(this.console, "staffcoreimport check").contains("The import failed: StaffCore 3 used MySQL"));
    }
}
