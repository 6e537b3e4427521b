/*
 * Lists a player's punishment history. Each instance is configured with a command name, an
 * optional type filter and aliases, and its permission is staffcore. followed by that name.
 * Listing resolves the player asynchronously, counts matching entries, clamps the requested page
 * and sends a header plus one entry per punishment on that page. Only the unfiltered instance
 * routes the clear subcommand to a separate path. That path checks staffcore.history.clear,
 * deletes the player's entries and reports the removed count. The ban list command also uses
 * parsePage and PAGE_SIZE.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * History commands as instances of one class — just with different name, filter and permission base.
 *
 * <p>The unfiltered history supports {@code /history clear <player>}, which removes the whole record.</p>
 */
final class HistoryCommand implements StaffCommand {

    /**
     * Entries per page for both history and ban list; changing it changes paging in both commands.
     */
    static final int PAGE_SIZE = 8;

    private final ModuleContext context;
    private final PunishmentService service;
    private final PlayerLookup lookup;
    private final String name;
    private final PunishmentType filter; // null = all entries
    private final List<String> aliases;

    HistoryCommand(ModuleContext context, PunishmentService service, PlayerLookup lookup,
                   String name, PunishmentType filter, List<String> aliases) {
        this.context = context;
        this.service = service;
        this.lookup = lookup;
        this.name = name;
        this.filter = filter;
        this.aliases = aliases;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public List<String> aliases() {
        return aliases;
    }

    @Override
    public String permission() {
        return "staffcore." + name;
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        // Checked first, so on the unfiltered instance any two-argument input starting with clear
        // (any case) takes the clear path; filtered instances treat clear as a player name.
        if (filter == null && invocation.argCount() == 2 && invocation.arg(0).equalsIgnoreCase("clear")) {
            clear(sender, invocation.arg(1));
            return;
        }
        if (invocation.argCount() < 1 || invocation.argCount() > 2) {
            // Only the unfiltered instance mentions the clear form in its usage text.
            context.coreMessages().send(sender, "general.usage",
                    Placeholder.unparsed("usage", "/" + name + " <player> [page]" + (filter == null ? " | /history clear <player>" : "")));
            return;
        }
        // The second argument is the optional page; parsePage maps null or non-numeric input to 1.
        int requestedPage = parsePage(sender, invocation.arg(1));
        if (requestedPage < 1) {
            return;
        }
        context.async(sender, () -> {
            Optional<PlayerRecord> target = lookup.resolve(sender, invocation.arg(0));
            if (target.isEmpty()) {
                return;
            }
            long total = service.repository().countHistory(target.get().uniqueId(), filter);
            if (total == 0) {
                // Any filtered instance uses the no-warns and header-warns message keys, whatever
                // its filter type is.
                context.messages().send(sender, filter == null ? "history.empty" : "history.no-warns",
                        Placeholder.unparsed("player", target.get().name()));
                return;
            }
            // Same ceiling division and clamp as the ban list: 9 entries give 2 pages, and a
            // request for page 5 becomes page 2 with offset 8.
            int pages = (int) ((total + PAGE_SIZE - 1) / PAGE_SIZE);
            int page = Math.min(requestedPage, pages);
            List<Punishment> entries = service.history(target.get().uniqueId(), filter, (page - 1) * PAGE_SIZE, PAGE_SIZE);

            context.messages().send(sender, filter == null ? "history.header" : "history.header-warns",
                    Placeholder.unparsed("player", target.get().name()),
                    Placeholder.unparsed("page", String.valueOf(page)),
                    Placeholder.unparsed("pages", String.valueOf(pages)),
                    Placeholder.unparsed("total", String.valueOf(total)));
            for (Punishment entry : entries) {
                context.messages().send(sender, "history.entry", service.resolvers(entry, sender));
            }
        });
    }

    /**
     * The permission is checked synchronously before any lookup, so an unauthorized sender causes
     * no async work.
     */
    private void clear(Sender sender, String targetArg) {
        if (!sender.hasPermission("staffcore.history.clear")) {
            context.coreMessages().send(sender, "general.no-permission");
            return;
        }
        context.async(sender, () -> {
            Optional<PlayerRecord> target = lookup.resolve(sender, targetArg);
            if (target.isEmpty()) {
                return;
            }
            int removed = service.repository().clearHistory(target.get().uniqueId());
            context.messages().send(sender, "history.cleared",
                    Placeholder.unparsed("player", target.get().name()),
                    Placeholder.unparsed("count", String.valueOf(removed)));
        });
    }

    /** Returns the page ≥ 1 (also usable for ban list) or 1 for invalid input. */
    static int parsePage(Sender sender, String input) {
        if (input == null) {
            return 1;
        }
        try {
            // Zero and negatives are raised to 1, for example -3 gives 1; numbers beyond the int
            // range fail parsing and also yield 1.
            return Math.max(1, Integer.parseInt(input));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // For the first argument, player names are offered. On the unfiltered instance, clear is
        // put in front when it matches the typed prefix and the sender may clear.
        if (invocation.argCount() <= 1) {
            List<String> suggestions = new ArrayList<>(context.playerSuggestions(invocation.sender(),
                    invocation.argCount() == 0 ? "" : invocation.arg(0)));
            String partial = invocation.argCount() == 0 ? "" : invocation.arg(0);
            if (filter == null && "clear".startsWith(partial.toLowerCase(Locale.ROOT))
                    && invocation.sender().hasPermission("staffcore.history.clear")) {
                suggestions.add(0, "clear");
            }
            return suggestions;
        }
        // Player names are completed for the target of clear; other positions, such as the page,
        // get no suggestions.
        if (invocation.argCount() == 2 && "clear".equalsIgnoreCase(invocation.arg(0))) {
            return context.playerSuggestions(invocation.sender(), invocation.arg(1));
        }
        return Collections.emptyList();
    }
}
