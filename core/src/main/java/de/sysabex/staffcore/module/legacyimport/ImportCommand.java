/*
 * Runs the StaffCore 3 import behind /staffcoreimport, whose two subcommands either report which
 * old tables exist (check) or copy their data (run). execute validates the subcommand, claims the
 * running flag and then does the work in an async task. That task picks a source database, which
 * is either the plugin's own database or a separate MySQL pool built from the "source" config
 * section. It then hands the source to LegacyImporter and sends the outcome as messages. The
 * finally block closes only a pool opened here and releases the flag on every exit path.
 */
package de.sysabex.staffcore.module.legacyimport;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.config.StorageSettings;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.storage.Database;
import de.sysabex.staffcore.core.storage.SqlDialect;
import de.sysabex.staffcore.core.storage.StorageType;
import de.sysabex.staffcore.libs.configurate.ConfigurationNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/** {@code /staffcoreimport check|run}: an import from the old MySQL database. */
final class ImportCommand implements StaffCommand {

  private final ModuleContext context;
  /**
   * Set in execute before the async task starts and cleared only in that task's finally block;
   * while it is set, every further invocation gets "busy".
   */
  private final AtomicBoolean running = new AtomicBoolean();

  ImportCommand(ModuleContext context) {
    this.context = context;
  }

  @Override
  public String name() {
    return "staffcoreimport";
  }

  @Override
  public List<String> aliases() {
    return Collections.singletonList("scimport");
  }

  @Override
  public String permission() {
    return "staffcore.import";
  }

  @Override
  public void execute(CommandInvocation invocation) {
    Sender sender = invocation.sender();
    // Lowercased with Locale.ROOT so "RUN" matches "run"; with no arguments the empty string falls
    // through to the usage message.
    String sub = invocation.argCount() == 0 ? "" : invocation.arg(0).toLowerCase(Locale.ROOT);
    if (!sub.equals("check") && !sub.equals("run")) {
      context.coreMessages().send(sender, "general.usage",
          Placeholder.unparsed("usage", "/staffcoreimport <check|run>"));
      return;
    }
    // only one import at a time
    if (!running.compareAndSet(false, true)) {
      context.messages().send(sender, "busy");
      return;
    }
    context.async(sender, () -> {
      Database source = null;
      // Marks whether this task opened the pool itself; the shared context database must stay
      // open, so only an owned source is closed in finally.
      boolean ownSource = false;
      try {
        ConfigurationNode config = context.config().node("source");
        // The default true means a missing key imports from the current database.
        if (config.node("use-current-database").getBoolean(true)) {
          if (context.database().dialect() == SqlDialect.SQLITE) {
            context.messages().send(sender, "sqlite-current");
            // This early return still runs the finally block, so the running flag is released.
            return;
          }
          source = context.database();
        } else {
          source = openSource(config);
          ownSource = true;
        }
        // The prefixes fall back to "StaffCore_" and "ReportSystem_" when the config keys are
        // absent.
        LegacyImporter importer = new LegacyImporter(source, context.sql(),
            config.node("table-prefix").getString("StaffCore_"),
            config.node("spigot-table-prefix").getString("ReportSystem_"));
        if (sub.equals("check")) {
          check(sender, importer);
        } else {
          run(sender, importer);
        }
      } catch (Exception ex) {
        context.logger().error("StaffCore 3 import failed", ex);
        // String.valueOf turns a null exception message into the text "null" instead of passing
        // null into the placeholder.
        context.messages().send(sender, "failed",
            Placeholder.unparsed("error", String.valueOf(ex.getMessage())));
      } finally {
        if (ownSource && source != null) {
          source.close();
        }
        running.set(false);
      }
    });
  }

  /**
   * Row counts come per table, where a negative count means the table is missing and zero still
   * counts as found. Example: {a=12, b=-1} lists a with 12 rows, reports b as missing and ends
   * with "check.ready"; only when every count is negative does it end with "check.nothing".
   */
  private void check(Sender sender, LegacyImporter importer) throws Exception {
    Map<String, Long> tables = importer.check();
    context.messages().send(sender, "check.header");
    boolean any = false;
    for (Map.Entry<String, Long> entry : tables.entrySet()) {
      boolean found = entry.getValue() >= 0;
      any |= found;
      context.messages().send(sender, found ? "check.table" : "check.missing",
          Placeholder.unparsed("table", entry.getKey()),
          Placeholder.unparsed("rows", String.valueOf(entry.getValue())));
    }
    context.messages().send(sender, any ? "check.ready" : "check.nothing");
  }

  private void run(Sender sender, LegacyImporter importer) throws Exception {
    context.messages().send(sender, "started");
    long start = System.currentTimeMillis();
    Map<String, Integer> counts = importer.run();
    context.messages().send(sender, "done",
        Placeholder.unparsed("time", String.valueOf((System.currentTimeMillis() - start) / 1000)));

    if (counts.isEmpty()) {
      context.messages().send(sender, "nothing-new");
    }
    for (Map.Entry<String, Integer> entry : counts.entrySet()) {
      context.messages().send(sender, "count",
          Placeholder.component("what", context.messages().render(sender,
              "category." + entry.getKey().replace('_', '-'))),
          Placeholder.unparsed("count", String.valueOf(entry.getValue())));
    }
    context.logger().info("StaffCore 3 import finished: " + counts);
  }

  /**
   * Defaults are type mysql, localhost:3306, database staffcore_old, user root and an empty
   * password. Every child of "properties" is passed on as a driver property. Any type whose
   * dialect is not MySQL is rejected with IllegalArgumentException, which execute catches and
   * reports as "failed".
   */
  private Database openSource(ConfigurationNode config) throws Exception {
    StorageSettings.Builder settings = StorageSettings.builder()
        .type(StorageType.parse(config.node("type").getString("mysql")))
        .host(config.node("host").getString("localhost"))
        .port(config.node("port").getInt(3306))
        .database(config.node("database").getString("staffcore_old"))
        .username(config.node("username").getString("root"))
        .password(config.node("password").getString(""))
        // a small pool is enough for the import
        .maximumPoolSize(2)
        .minimumIdle(0);
    for (Map.Entry<Object, ? extends ConfigurationNode> entry
        : config.node("properties").childrenMap().entrySet()) {
      // Configurate map keys are Objects, hence String.valueOf; a child without a string value is
      // passed as "".
      settings.property(String.valueOf(entry.getKey()), entry.getValue().getString(""));
    }
    StorageSettings built = settings.build();
    if (built.type().dialect() != SqlDialect.MYSQL) {
      throw new IllegalArgumentException(
          "StaffCore 3 used MySQL/MariaDB (source.type: mysql)");
    }
    return Database.open(built, context.dataDirectory(), context.classLoader(),
        context.logger());
  }

  @Override
  public List<String> suggest(CommandInvocation invocation) {
    // Completes "check" or "run" only for the first argument, filtered by what has been typed;
    // later arguments get no suggestions.
    return invocation.argCount() <= 1
        ? CommandRegistry.filter(Arrays.asList("check", "run"),
            invocation.argCount() == 0 ? "" : invocation.arg(0))
        : Collections.<String>emptyList();
  }
}
