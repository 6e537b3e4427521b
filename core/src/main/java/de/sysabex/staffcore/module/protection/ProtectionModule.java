/*
 * Enables protection by loading stored protections into a SQL-backed service, registering it as
 * the ProtectionService, and registering /protect. It declares a dependency on the players module
 * and needs PlayerLookup from it. If that service is absent, enabling fails with an
 * IllegalStateException. Offline permission checks are passed in as a lazy service rather than
 * resolved here.
 */
package de.sysabex.staffcore.module.protection;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.module.players.PlayerLookup;

/**
 * Marks players as protected, i.e. players that cannot be punished.
 */
public final class ProtectionModule implements StaffModule {

    public static final String ID = "protection";

    @Override public ModuleInfo info() {
        return ModuleInfo.builder(ID).name("Protection").version("1.0.0")
                .description("Players that cannot be punished").depends("players").build();
    }

    @Override
    public void onEnable(ModuleContext context) {
        SqlProtectionService service = new SqlProtectionService(
                context.sql(), context.platform(), context.lazyService(OfflinePermissions.class));
        // load fills the cache before the service is registered, so callers of isProtected see the
        // stored entries from the start.
        service.load();
        context.registerService(ProtectionService.class, service);

        PlayerLookup lookup = context.staffCore().service(PlayerLookup.class)
                .orElseThrow(() -> new IllegalStateException("players module not available"));
        context.registerCommand(new ProtectCommand(context, service, lookup));
    }
}
