/*
 * Entry point of the reports module: onEnable builds the repository, config and ReportService,
 * registers the service, requires PlayerLookup from the players module, hooks both join
 * notifications and registers ReportCommand and ReportsCommand. onReload only swaps in a freshly
 * parsed ReportsConfig, leaving the service, repository and cooldown timestamps in place.
 */
package de.sysabex.staffcore.module.reports;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;
import de.sysabex.staffcore.module.players.PlayerLookup;

/**
 * Reports module entry point: wires the repository, service and the {@code /report} and
 * {@code /reports} commands.
 */
public final class ReportsModule implements StaffModule {

    public static final String ID = "reports";

    private ReportService service;

    @Override
    public ModuleInfo info() {
        return ModuleInfo.builder(ID)
                .name("Reports")
                .version("1.0.0")
                .description("Player reports and report management")
                .depends("players")
                .build();
    }

    @Override
    public void onEnable(ModuleContext context) {
        this.service = new ReportService(context, new ReportRepository(context.sql()),
                ReportsConfig.from(context.config()));
        context.registerService(ReportService.class, service);

        // Declared as a dependency in info; without a PlayerLookup, enabling fails with
        // IllegalStateException after the service was already registered.
        PlayerLookup lookup = context.staffCore().service(PlayerLookup.class)
                .orElseThrow(() -> new IllegalStateException("players module not available"));

        context.events().onJoin(service::notifyOnJoin);
        context.events().onJoin(service.rewards()::notifyOnJoin);
        context.registerCommand(new ReportCommand(context, service, lookup));
        context.registerCommand(new ReportsCommand(context, service));
    }

    @Override
    public void onReload(ModuleContext context) {
        // Guards a reload that arrives before onEnable has set the service.
        if (service != null) {
            service.config(ReportsConfig.from(context.config()));
        }
    }
}
