package de.sysabex.staffcore.module.legacyimport;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;

/**
 * Imports data from a StaffCore 3.x database. Only {@code /staffcoreimport check|run} is
 * available, which checks the old database and imports its data.
 */
public final class LegacyImportModule implements StaffModule {

  @Override
  public ModuleInfo info() {
    // Needs the players and punishments modules. Protection and reports are used when present but
    // not required.
    return ModuleInfo.builder("import")
        .name("Import")
        .version("1.0.0")
        .description("Import from StaffCore 3.x")
        .depends("players", "punishments")
        .softDepends("protection", "reports")
        .build();
  }

  @Override
  public void onEnable(ModuleContext context) {
    context.registerCommand(new ImportCommand(context));
  }
}
