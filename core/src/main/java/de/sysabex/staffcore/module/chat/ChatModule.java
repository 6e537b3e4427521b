/*
 * Wires the chat filter and the chat log into the platform. onEnable builds the filter and store
 * from config, publishes the store as the ChatLog service, registers /chatlog, hooks the chat and
 * quit events and starts a flush task and a prune task. onReload swaps in a new filter and
 * reconfigures the same store; onDisable cancels both tasks and writes what is still queued. Every
 * chat message, accepted or blocked, is handed to the store with its verdict key as reason, and
 * the handler's return value tells the event whether the message passes.
 */
package de.sysabex.staffcore.module.chat;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.ScheduledTask;
import de.sysabex.staffcore.core.staff.ChatLog;
import de.sysabex.staffcore.module.players.PlayerLookup;

import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * Chat control: word block, spam and caps filter, link filter and chat log.
 *
 * <p>The chat log is written to the database asynchronously every two seconds
 * and later shown by {@code /chatlog}.
 */
public final class ChatModule implements StaffModule {

    public static final String ID = "chat";

    /**
     * Holders always get OK, but their messages are still logged.
     */
    static final String BYPASS = "staffcore.chat.bypass";
    static final String NOTIFY = "staffcore.notify.chat";

    /**
     * Volatile because reload replaces it while event handlers read it; each new filter starts
     * with empty per-player history.
     */
    private volatile ChatFilter filter;
    /**
     * Created once in onEnable and kept across reloads.
     */
    private ChatLogStore store;
    private ScheduledTask flushTask;
    private ScheduledTask pruneTask;

    @Override
    public ModuleInfo info() {
        return ModuleInfo.builder(ID)
                .name("Chat")
                .version("1.0.0")
                .description("Chat filter and chat log")
                .depends("players")
                .softDepends("punishments", "staffchat")
                .build();
    }

    @Override
    public void onEnable(ModuleContext context) throws Exception {
        // Can throw SerializationException, which onEnable passes on.
        filter = ChatFilter.from(context.config());
        store = new ChatLogStore(context.sql(),
                context.config().node("log", "enabled").getBoolean(true),
                context.config().node("log", "retention-days").getInt(14));
        context.registerService(ChatLog.class, store);

        // Enabling fails with IllegalStateException when no PlayerLookup service is registered;
        // "players" is declared as a hard dependency in info.
        PlayerLookup lookup = context.staffCore().service(PlayerLookup.class)
                .orElseThrow(() -> new IllegalStateException("players module not available"));

        context.registerCommand(new ChatLogCommand(context, store, lookup));
        context.events().onChat((player, message) -> onChat(context, player, message));
        // Reads the filter field at call time, so after a reload it clears the current filter.
        context.events().onQuit(player -> filter.forget(player.uniqueId()));

        // The tasks capture this local rather than the field.
        ChatLogStore current = store;
        // First run after 2 seconds, then every 2 seconds; a failed write is only logged, since
        // flush puts the batch back into the queue before rethrowing.
        flushTask = context.scheduler().runAsyncRepeating(() -> {
            try {
                current.flush();
            } catch (RuntimeException ex) {
                context.logger().warn("Could not write the chat log: " + ex.getMessage());
            }
        }, 2, 2, TimeUnit.SECONDS);
        // First run after one minute, then every 60 minutes.
        pruneTask = context.scheduler().runAsyncRepeating(() -> {
            try {
                int removed = current.prune();
                if (removed > 0) {
                    context.logger().debug("Chat log: removed " + removed + " old message(s)");
                }
            } catch (RuntimeException ex) {
                context.logger().warn("Could not clean up the chat log: " + ex.getMessage());
            }
        }, 1, 60, TimeUnit.MINUTES);
    }

    @Override
    public void onReload(ModuleContext context) throws Exception {
        // Per-player history is lost with the old filter; the store is updated in place, so queued
        // messages and running tasks carry on.
        filter = ChatFilter.from(context.config());
        store.configure(context.config().node("log", "enabled").getBoolean(true),
                context.config().node("log", "retention-days").getInt(14));
    }

    @Override
    public void onDisable(ModuleContext context) {
        // The null checks cover an onEnable that stopped before the tasks were created.
        for (ScheduledTask task : new ScheduledTask[]{flushTask, pruneTask}) {
            if (task != null) {
                task.cancel();
            }
        }
        flushTask = pruneTask = null;
        if (store != null) {
            try {
                // Runs after the tasks are cancelled and writes messages queued since the last
                // periodic flush.
                store.flush();
            } catch (RuntimeException ex) {
                context.logger().warn("Could not write the chat log: " + ex.getMessage());
            }
        }
    }

    /** Checks the message; on {@code false} the message has been blocked. */
    private boolean onChat(ModuleContext context, PlatformPlayer player, String message) {
        // Bypass holders skip check entirely, so their messages are never remembered for the
        // interval or repeat checks.
        ChatFilter.Verdict verdict = player.hasPermission(BYPASS)
                ? ChatFilter.Verdict.OK
                : filter.check(player.uniqueId(), message, System.currentTimeMillis());

        // Falls back to the configured server name when the player reports no current server.
        String server = player.currentServer() != null ? player.currentServer() : context.coreConfig().serverName();
        // Logging comes before the verdict branch, so blocked messages are logged too, with their
        // verdict key as reason, and accepted ones with null.
        store.record(player.uniqueId(), player.name(), server, message,
                verdict == ChatFilter.Verdict.OK ? null : verdict.key());

        if (verdict == ChatFilter.Verdict.OK) {
            return true;
        }

        // The player gets the message for "blocked." plus the key, e.g. "blocked.caps".
        context.messages().send(player, "blocked." + verdict.key());

        // Only word and link violations are reported to the team.
        if ((verdict == ChatFilter.Verdict.WORD || verdict == ChatFilter.Verdict.LINK)
                && context.config().node("filter", "notify-team").getBoolean(true)) {
            // Sent under the NOTIFY permission with the player name, the rendered reason and the
            // raw message.
            context.notify(NOTIFY, "notify",
                    Placeholder.unparsed("player", player.name()),
                    Placeholder.component("reason", context.messages().render(player, "reason." + verdict.key())),
                    Placeholder.unparsed("message", message));
        }
        // false tells the event that the message is blocked.
        return false;
    }

}
