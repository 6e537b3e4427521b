package de.sysabex.staffcore.module.maintenance;

import de.sysabex.staffcore.core.config.ServerMode;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;
import de.sysabex.staffcore.core.platform.OfflinePermissions;
import de.sysabex.staffcore.core.platform.ScheduledTask;
import de.sysabex.staffcore.module.players.PlayerLookup;

import java.util.concurrent.TimeUnit;

/**
 * The maintenance mode: while it is on only team members ({@code staffcore.maintenance.bypass})
 * and whitelisted players may play; everyone else is denied at login. Whitelisting is permanent
 * and also works while the mode is off.
 */
public final class MaintenanceModule implements StaffModule {

  /** Registry name of the module. */
  public static final String ID = "maintenance";

  private ScheduledTask refresh;

  @Override
  public ModuleInfo info() {
    return ModuleInfo.builder(ID)
        .name("Maintenance")
        .version("1.0.0")
        .description("Only the team and whitelisted players can join")
        .depends("players")
        .build();
  }

  @Override
  public void onEnable(ModuleContext context) {
    // a backend does not enforce maintenance itself, but tracks the state all the same
    boolean enforce = context.coreConfig().mode() != ServerMode.BACKEND;

    MaintenanceService service = new MaintenanceService(context,
        context.lazyService(OfflinePermissions.class), enforce);
    // Loaded before the service is registered and the events hooked, so the first reads see the
    // stored state.
    service.load();
    context.registerService(MaintenanceService.class, service);

    // "players" is a declared dependency, so a missing lookup aborts enabling.
    PlayerLookup lookup = context.staffCore().service(PlayerLookup.class)
        .orElseThrow(() -> new IllegalStateException("players module not available"));
    context.registerCommand(new MaintenanceCommand(context, service, lookup));

    context.events().onLogin(service::onLogin);
    context.events().onJoin(service::onJoin);
    context.events().onPing(service::onPing);

    // expiry and state changes from other servers: with timed maintenance and nobody online
    // there is no other event that would notice that time is up
    long seconds = Math.max(5, context.config().node("cache-seconds").getLong(15));
    // cache-seconds is clamped to at least 5: a value of 2 becomes 5. The first refresh runs one
    // interval after enabling.
    refresh = context.scheduler().runAsyncRepeating(service::refreshSafely, seconds, seconds,
        TimeUnit.SECONDS);
  }

  @Override
  public void onDisable(ModuleContext context) {
    // Cleared after cancelling, so a second disable does nothing.
    if (refresh != null) {
      refresh.cancel();
      refresh = null;
    }
  }
}
