/*
 * Gives each test its own temp data directory, a TestPlatform on it and an Sql handle to the
 * started runtime's database. A test calls start, or platform and then start when it must set host
 * services first, before it uses run or count, because sql is only set once the runtime is
 * enabled. After each test the runtime is disabled and the platform log is checked for missing
 * messages.
 */
package de.sysabex.staffcore.testing;

import de.sysabex.staffcore.core.storage.Sql;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Base of the module tests: a fresh StaffCore on SQLite in a temp directory per test. */
public abstract class ModuleTest {
    @TempDir
    protected Path data;
    protected TestPlatform platform;
    protected TestSender console;
    protected Sql sql;

    @AfterEach
    void stopRuntime() {
        // platform stays null when a test never called platform or start, and runtime stays null
        // when start was not reached, so teardown skips both.
        if (this.platform != null && this.platform.runtime != null) {
            this.platform.runtime.disable();
            // Every message a module rendered must exist in its bundled language file.
            assertFalse(this.platform.log.stream().anyMatch(line -> line.contains("Missing message")),
                    this.platform.log::toString);
        }
    }

    /** Creates the platform; the pairs (module id, YAML) become the user's config/<id>.yml. */
    protected TestPlatform platform(final String... configs) throws Exception {
        // Arguments are read in pairs, and an odd trailing argument is ignored.
        for (int i = 0; i + 1 < configs.length; i += 2) {
            final Path file = this.data.resolve("config").resolve(configs[i] + ".yml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, configs[i + 1]);
        }
        this.platform = new TestPlatform(this.data);
        this.console = this.platform.console;
        return this.platform;
    }

    /** Starts StaffCore with the given module configs. */
    protected TestPlatform start(final String... configs) throws Exception {
        // A test that already called platform to set the economy, offline permissions or menus
        // keeps that platform, and the configs passed here are then ignored.
        if (this.platform == null) {
            platform(configs);
        }
        this.platform.start();
        this.sql = new Sql(this.platform.runtime.database());
        return this.platform;
    }

    /** Runs a command line and returns what the sender got. */
    protected String run(final TestSender sender, final String line) {
        // The first take throws away older messages, so the result holds only the replies to this
        // line.
        sender.take();
        this.platform.dispatch(sender, line);
        return sender.take();
    }

    protected long count(final String query, final Object... params) {
        return this.sql.queryLong(query, params);
    }
}
