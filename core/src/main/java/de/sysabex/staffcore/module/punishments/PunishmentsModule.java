/*
 * Wires the punishments feature into the module system. info() declares the module and its hard
 * dependency on players. onEnable builds the config, repository, formatter and PunishmentService
 * in that order, publishes the service, hooks the login, chat and quit events, and registers the
 * commands. onReload swaps a freshly parsed config into the same service, and onDisable clears its
 * cache; both do nothing when onEnable never set the service.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerService;

import java.util.Arrays;
import java.util.Collections;

/**
 * Bans, IP bans, mutes, warnings and kicks with durations, reason
 * templates and history.
 */
public final class PunishmentsModule implements StaffModule {

    public static final String ID = "punishments";

    /**
     * Set only by onEnable, and read by the reload and disable hooks.
     */
    private PunishmentService service;

    @Override
    public ModuleInfo info() {
        return ModuleInfo.builder(ID)
                .name("Punishments")
                .version("1.0.0")
                .description("Bans, IP bans, mutes, warnings, kicks")
                .depends("players")
                .softDepends("protection")
                .build();
    }

    @Override
    public void onEnable(ModuleContext context) {
        PunishmentsConfig config = PunishmentsConfig.from(context.config(), context.logger());
        PunishmentRepository repository = new PunishmentRepository(context.sql());
        PunishmentFormatter formatter = new PunishmentFormatter(context.messages(), context::timeFormat);
        service = new PunishmentService(context, repository, formatter, config);
        // The service is registered before the player services are looked up, so it is already
        // published even if one of those lookups throws.
        context.registerService(PunishmentService.class, service);

        // Both lookups throw IllegalStateException when the players module has not registered
        // these services, which stops onEnable before any listener or command is set up.
        PlayerService players = context.staffCore().service(PlayerService.class)
                .orElseThrow(() -> new IllegalStateException("players module not available"));
        PlayerLookup lookup = context.staffCore().service(PlayerLookup.class)
                .orElseThrow(() -> new IllegalStateException("players module not available"));

        // The local copy ties the listeners to the service built in this call; the chat listener
        // drops the message and passes only the player.
        PunishmentService svc = service;
        context.events().onLogin(svc::onLogin);
        context.events().onChat((player, message) -> svc.onChat(player));
        context.events().onQuit(svc::onQuit);

        // Each of the five punishment types gets its own PunishCommand instance, with the trailing
        // strings as its names, such as ban and tempban for BAN.
        context.registerCommand(new PunishCommand(context, service, lookup, PunishmentType.BAN, "ban", "tempban"));
        context.registerCommand(new PunishCommand(context, service, lookup, PunishmentType.IPBAN, "banip", "ipban"));
        context.registerCommand(new PunishCommand(context, service, lookup, PunishmentType.MUTE, "mute", "tempmute"));
        context.registerCommand(new PunishCommand(context, service, lookup, PunishmentType.WARN, "warn"));
        context.registerCommand(new PunishCommand(context, service, lookup, PunishmentType.KICK, "kick"));

        // Only ban, IP ban and mute get a revoke command; warn and kick have none.
        context.registerCommand(new RevokeCommand(context, service, lookup, PunishmentType.BAN, "unban"));
        context.registerCommand(new RevokeCommand(context, service, lookup, PunishmentType.IPBAN, "unbanip"));
        context.registerCommand(new RevokeCommand(context, service, lookup, PunishmentType.MUTE, "unmute"));

        // history passes null as the type plus two extra names, while warns passes WARN and no
        // extra names.
        context.registerCommand(new HistoryCommand(context, service, lookup, "history", null,
                Arrays.asList("banhistory", "punishments")));
        context.registerCommand(new HistoryCommand(context, service, lookup, "warns",
                PunishmentType.WARN, Collections.emptyList()));

        context.registerCommand(new BanListCommand(context, service));
        context.registerCommand(new CheckCommand(context, service, players, lookup));
    }

    @Override
    public void onReload(ModuleContext context) {
        if (service != null) {
            // Reload parses the config again and hands it to the running service without
            // rebuilding the repository, listeners or commands.
            service.config(PunishmentsConfig.from(context.config(), context.logger()));
        }
    }

    @Override
    public void onDisable(ModuleContext context) {
        if (service != null) {
            service.clearCache();
        }
    }
}
