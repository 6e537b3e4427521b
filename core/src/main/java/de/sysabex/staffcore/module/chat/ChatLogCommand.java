/*
 * Staff command that shows a player's logged chat messages page by page. execute checks the
 * argument count, the log state and the page number on the calling thread, then hands the name and
 * page to show through context.async. show resolves the player, counts the stored entries, clamps
 * the page to the last existing one and sends a header plus one rendered line per entry. Entries
 * with a block reason use their own message key and render that reason through a "reason." key.
 */
package de.sysabex.staffcore.module.chat;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.staff.ChatLog;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

final class ChatLogCommand implements StaffCommand {

    /**
     * Entries per page; the page count is derived from it.
     */
    private static final int PAGE_SIZE = 10;

    private final ModuleContext context;
    private final ChatLogStore store;
    private final PlayerLookup lookup;

    ChatLogCommand(ModuleContext context, ChatLogStore store, PlayerLookup lookup) {
        this.context = context;
        this.store = store;
        this.lookup = lookup;
    }

    @Override
    public String name() {
        return "chatlog";
    }

    @Override
    public List<String> aliases() {
        return Collections.singletonList("chatlogs");
    }

    @Override
    public String permission() {
        return "staffcore.chatlog";
    }

    @Override
    public String description() {
        return "Chat messages of a player";
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();

        // Accepts the player name and an optional page number.
        if (invocation.argCount() < 1 || invocation.argCount() > 2) {
            context.coreMessages().send(sender, "general.usage", Placeholder.unparsed("usage", "/chatlog <player> [page]"));
            return;
        }
        // Checked before any lookup, so a disabled log costs no database work.
        if (!store.enabled()) {
            context.messages().send(sender, "log.disabled");
            return;
        }

        int page = 1;
        if (invocation.argCount() == 2) {
            try {
                // Values below 1 become 1, so "0" or "-3" show the first page; text that is not a
                // number, or does not fit an int, sends an error and stops.
                page = Math.max(1, Integer.parseInt(invocation.arg(1)));
            } catch (NumberFormatException e) {
                context.coreMessages().send(sender, "general.invalid-number", Placeholder.unparsed("input", invocation.arg(1)));
                return;
            }
        }
        // page is reassigned above, so the lambda needs this effectively final copy.
        int requested = page;

        // The player lookup and the database queries in show run asynchronously, not on the
        // caller's thread.
        context.async(sender, () -> show(sender, invocation.arg(0), requested));
    }

    private void show(Sender sender, String name, int page) {
        // No message is sent here when no player is found.
        Optional<PlayerRecord> target = lookup.resolve(sender, name);
        if (!target.isPresent()) {
            return;
        }
        PlayerRecord player = target.get();

        long total = store.count(player.uniqueId());
        // count flushes the store's queue first, so messages sent just before are included.
        if (total == 0) {
            context.messages().send(sender, "log.empty",
                    Placeholder.unparsed("player", player.name()),
                    Placeholder.unparsed("days", String.valueOf(store.retentionDays())));
            return;
        }

        // Ceiling division: 25 entries give 3 pages, and a requested page 7 is lowered to 3.
        int pages = (int) ((total + PAGE_SIZE - 1) / PAGE_SIZE);
        int current = Math.min(page, pages);

        List<Component> lines = new ArrayList<>();
        lines.add(context.messages().render(sender, "log.header",
                Placeholder.unparsed("player", player.name()),
                Placeholder.unparsed("page", String.valueOf(current)),
                Placeholder.unparsed("pages", String.valueOf(pages))));
        // Entries arrive newest first, starting at offset (current - 1) * PAGE_SIZE.
        for (ChatLog.Entry entry : store.page(player.uniqueId(), current, PAGE_SIZE)) {
            // blocked() holds the verdict key logged by the module, null for accepted messages;
            // accepted entries still get an empty reason placeholder.
            lines.add(context.messages().render(sender,entry.blocked() == null ? "log.entry" : "log.entry-blocked",
                    Placeholder.unparsed("time", context.timeFormat().format(entry.createdAt())),
                    Placeholder.unparsed("server", entry.server()),
                    Placeholder.unparsed("message", entry.message()),
                    entry.blocked() == null
                            ? Placeholder.unparsed("reason", "")
                            : Placeholder.component("reason", context.messages().render(
                            sender,"reason." + entry.blocked()))));
        }
        // Every line is rendered before the first one is sent.
        for (Component line : lines) {
            sender.sendMessage(line);
        }
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // Suggests player names only while typing the first argument, filtered by the text typed
        // so far; the page argument gets none.
        return invocation.argCount() <= 1
                ? context.playerSuggestions(invocation.sender(), invocation.argCount() == 0 ? "" : invocation.arg(0))
                : Collections.emptyList();
    }
}
