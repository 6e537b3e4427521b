/*
 * Starts the full runtime on a test platform whose data folder is a temporary directory, then
 * drives it through console and player commands. start() builds a fresh platform, run() dispatches
 * one command line and returns the sender's collected output, and stop() shuts the runtime down
 * after each test. Several tests first write files into the data folder: modules.yml, language
 * overrides, an add-on jar and licence files. These files have to be in place before start(),
 * because the runtime reads them while it enables.
 */
package de.sysabex.staffcore.core;

import de.sysabex.staffcore.core.module.ModuleState;
import de.sysabex.staffcore.core.premium.License;
import de.sysabex.staffcore.testing.TestPlatform;
import de.sysabex.staffcore.testing.TestSender;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StaffCoreRuntimeTest {
    @TempDir
    Path data;

    private TestPlatform platform;

    /**
     * Checks both fields for null, because a test may fail before start() or before the runtime
     * exists, and only a started runtime is disabled.
     */
    @AfterEach
    void stop() {
        if (this.platform != null && this.platform.runtime != null) {
            this.platform.runtime.disable();
        }
    }

    private StaffCoreRuntime start() throws Exception {
        this.platform = new TestPlatform(this.data);
        return this.platform.start();
    }

    /**
     * take() returns the output collected since the last take, so each call gets only the reply to
     * this one command.
     */
    private String run(final TestSender sender, final String line) {
        this.platform.dispatch(sender, line);
        return sender.take();
    }

    @Test
    void enablesOnSqliteWritingItsFilesAndApplyingTheCoreMigrations() throws Exception {
        final StaffCoreRuntime runtime = start();

        assertTrue(Files.isRegularFile(this.data.resolve("config.yml")));
        assertTrue(Files.readString(this.data.resolve("modules.yml")).contains("players: true"));
        assertTrue(runtime.moduleManager().modules().stream().anyMatch(m -> m.info().id().equals("punishments")));
        try (Connection connection = runtime.database().connection();
             ResultSet rs = connection.createStatement().executeQuery(
                     "SELECT version FROM sc_schema_history WHERE module = 'core'")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
        // The tables of the core migration are there.
        assertEquals(0, new de.sysabex.staffcore.core.storage.Sql(runtime.database())
                .queryLong("SELECT COUNT(*) FROM sc_outbox"));
    }

    @Test
    void staffcoreCommandAnswersEachSubcommand() throws Exception {
        start();
        final TestSender console = this.platform.console;

        assertTrue(run(console, "staffcore").contains("/staffcore version"));
        final String version = run(console, "staffcore version");
        assertTrue(version.contains("StaffCore 1.0.0"), version);
        assertTrue(version.contains("Storage: SQLite"), version);
        assertTrue(run(console, "staffcore modules").contains("players"));
        assertTrue(run(console, "staffcore reload").contains("Reloaded in"));
        assertTrue(run(console, "staffcore nonsense").contains("Unknown subcommand"));

        // Holding only the base command permission is not enough for the version subcommand, so it
        // needs a further permission.
        final TestSender stranger = new TestSender("Alex", java.util.UUID.randomUUID());
        stranger.permissions.add("staffcore.command");
        assertTrue(run(stranger, "staffcore version").contains("do not have permission"));
        // Tab completion of a prefix lists only the subcommand that matches it.
        assertEquals("[version]", this.platform.suggest(console, "staffcore ver").toString());
    }

    @Test
    void languageOverrideNamedWithCapitalsAndHyphenIsUsed() throws Exception {
        final Path lang = Files.createDirectories(this.data.resolve("lang/core"));
        // The file is named en-US.yml, while Locale.US prints as en_US, so the lookup has to match
        // across case and the hyphen.
        Files.writeString(lang.resolve("en-US.yml"), "general:\n  no-permission: \"Not for you.\"\n");
        start();

        final TestSender american = new TestSender("Alex", java.util.UUID.randomUUID()) {
            @Override
            public java.util.Locale locale() {
                return java.util.Locale.US;
            }
        };
        american.permissions.add("staffcore.command");
        // The whole reply equals the override, which shows that the override replaced the bundled
        // message and was not merged next to it.
        assertEquals("Not for you.", run(american, "staffcore version"));
    }

    @Test
    void switchedOffModuleStaysOffAndAddonJarLoads() throws Exception {
        // The temp directory already exists, and createDirectories does nothing when it does.
        Files.createDirectories(this.data);
        Files.writeString(this.data.resolve("modules.yml"), "modules:\n  tickets: false\n");
        final Path addon = Files.createDirectories(this.data.resolve("modules")).resolve("addon.jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(addon))) {
            jar.putNextEntry(new JarEntry("META-INF/services/de.sysabex.staffcore.core.module.StaffModule"));
            // ServiceLoader ignores everything after '#' on a line, so the trailing remark also
            // tests that the class name is still read.
            jar.write((AddonFixture.class.getName() + " # the add-on\n").getBytes(StandardCharsets.UTF_8));
        }

        final StaffCoreRuntime runtime = start();

        // tickets is switched off in modules.yml and is still listed, but in the DISABLED state
        // rather than missing.
        assertEquals(ModuleState.DISABLED, state(runtime, "tickets"));
        assertEquals(ModuleState.ENABLED, state(runtime, "fixture-addon"));
        assertTrue(runtime.isModuleEnabled("fixture-addon"));
        assertFalse(runtime.isModuleEnabled("tickets"));
    }

    @Test
    void noLicensedModuleLoadsWithoutTheVendorKey() throws Exception {
        // A paired server with a stored licence and artifact: without the bundled key none of it
        // is trusted.
        final Path licensed = Files.createDirectories(this.data.resolve("data/licensed"));
        Files.createDirectories(this.data.resolve("data/cloud"));
        // A stored pairing whose server id matches the licence payload, so the licence fails only
        // on its signature.
        Files.writeString(this.data.resolve("data/cloud/credentials.json"),
                "{\"server_id\":\"s1\",\"secret\":\"x\"}");
        final String payload = Base64.getEncoder().encodeToString(("{\"server_id\":\"s1\",\"valid_until\":"
                + Long.MAX_VALUE + ",\"modules\":[{\"id\":\"extra\",\"version\":\"1\",\"sha256\":\""
                + "0".repeat(64) + "\"}]}").getBytes(StandardCharsets.UTF_8));
        // "AAAA" is not a real signature, so with no bundled key, and also with the key below, the
        // envelope must not verify.
        final String envelope = "{\"payload\":\"" + payload + "\",\"signature\":\"AAAA\"}";
        Files.writeString(licensed.resolve("license.json"), envelope);
        Files.writeString(licensed.resolve("extra-1.bin"), "{\"nonce\":\"AAAA\",\"data\":\"AAAA\"}");

        final StaffCoreRuntime runtime = start();

        assertFalse(runtime.licensedModules().available());
        // No loaded module may come from a licensed source, even though a licence file and an
        // artifact are present.
        assertTrue(runtime.moduleManager().modules().stream().noneMatch(m -> m.source().startsWith("licensed")));
        // Even a key of the right form does not make an unsigned licence valid.
        assertNull(License.verify(Map.of("payload", payload, "signature", "AAAA"),
                "MCowBQYDK2VwAyEAGb9ECWmEzf6FQbrBZ9w7lshQhqowtrbLDFw4rXAxZuE=", "s1"));
    }

    /**
     * orElseThrow makes the test fail outright when the id is not loaded at all, instead of
     * comparing against null.
     */
    private static ModuleState state(final StaffCoreRuntime runtime, final String id) {
        return runtime.moduleManager().modules().stream()
                .filter(m -> m.info().id().equals(id)).findFirst().orElseThrow().state();
    }
}
