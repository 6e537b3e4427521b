/*
 * Enables the players module by building a SQL-backed PlayerService, registering it and a
 * PlayerLookup as services, and hooking login and quit events. Each login is upserted into
 * storage, queued to the outbox as a "player.login" event, and allowed. Each quit updates
 * last-seen off the calling thread. The checkalts command is registered last and uses the same
 * service instance.
 */
package de.sysabex.staffcore.module.players;

import de.sysabex.staffcore.core.event.LoginResult;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records player data (name history, IP history) and powers {@code /checkalts}.
 */
public final class PlayersModule implements StaffModule {

    public static final String ID = "players";

    @Override public ModuleInfo info() {
        return ModuleInfo.builder(ID).name("Players").version("1.0.0")
                .description("Player data, IP history, /checkalts").build();
    }

    @Override
    public void onEnable(ModuleContext context) {
        PlayerService players = new SqlPlayerService(context.sql());
        context.registerService(PlayerService.class, players);
        context.registerService(PlayerLookup.class, new PlayerLookup(context, players));

        // The hook finishes its database write before returning, and it returns allow on every
        // path.
        context.events().onLogin(attempt -> {
            players.recordLogin(attempt.uniqueId(), attempt.name(), attempt.address());
            // A LinkedHashMap keeps the uuid, name and ip keys in insertion order in the queued
            // payload.
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("uuid", attempt.uniqueId());
            event.put("name", attempt.name());
            event.put("ip", attempt.address());
            context.outbox().enqueue("player.login", event);
            return LoginResult.allow();
        });
        // Quit work is scheduled with runAsync, so the quit handler does not wait on the database.
        context.events().onQuit(player -> context.scheduler().runAsync(() -> players.recordQuit(player.uniqueId())));

        context.registerCommand(new CheckAltsCommand(context, players, new PlayerLookup(context, players)));
    }
}
