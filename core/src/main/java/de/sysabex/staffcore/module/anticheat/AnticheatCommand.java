/*
 * Shows a player's recent anticheat violations grouped by plugin and check. execute checks the
 * arguments on the calling thread and parses the optional hour span. It then hands the player name
 * and hours to context.async. There, show resolves the player, asks the store for a per-check
 * summary since the cutoff, and sends a header with the flag total followed by one line per entry.
 * suggest offers player names only while the first argument is typed.
 */
package de.sysabex.staffcore.module.anticheat;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.staff.AnticheatLog;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerRecord;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * {@code /acflags <player> [hours]} — recent anticheat violations.
 *
 * <p>Defaults to the last 24 hours; the given number of hours is clamped to 1 to 2160.
 */
final class AnticheatCommand implements StaffCommand {

    private final ModuleContext context;
    private final AnticheatStore store;
    private final PlayerLookup lookup;

    AnticheatCommand(ModuleContext context, AnticheatStore store, PlayerLookup lookup) {
        this.context = context;
        this.store = store;
        this.lookup = lookup;
    }

    @Override public String name() { return "acflags"; }

    @Override public List<String> aliases() { return Collections.singletonList("anticheatlog"); }

    @Override public String permission() { return "staffcore.acflags"; }

    @Override public String description() { return "Anticheat flags of a player"; }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        // No arguments, or more than two, print the usage text and stop before any lookup or async
        // work.
        if (invocation.argCount() < 1 || invocation.argCount() > 2) {
            context.coreMessages().send(
                    sender, "general.usage", Placeholder.unparsed("usage", "/acflags <player> [hours]"));
            return;
        }
        int requestedHours = 24;
        if (invocation.argCount() == 2) {
            try {
                // Worked values: "0" becomes 1, "5000" becomes 2160 and "-3" becomes 1. A
                // non-integer such as "abc" throws NumberFormatException and echoes the raw input
                // back instead.
                requestedHours = Math.max(1, Math.min(2160, Integer.parseInt(invocation.arg(1))));
            } catch (NumberFormatException ex) {
                context.coreMessages().send(sender, "general.invalid-number",
                        Placeholder.unparsed("input", invocation.arg(1)));
                return;
            }
        }
        // requestedHours is reassigned above, so it is copied into an effectively final local that
        // the lambda may capture.
        int hours = requestedHours;
        context.async(sender, () -> show(sender, invocation.arg(0), hours));
    }

    private void show(Sender sender, String name, int hours) {
        // An empty Optional ends show without this method sending anything.
        Optional<PlayerRecord> target = lookup.resolve(sender, name);
        if (target.isEmpty()) {
            return;
        }
        String player = target.get().name();
        // The long literal forces long arithmetic: the maximum of 2160 hours times 3_600_000 is
        // 7_776_000_000, which would overflow int.
        long since = System.currentTimeMillis() - hours * 3_600_000L;
        // AnticheatStore.summary writes all buffered flags to the database first, so flags from
        // the last seconds are included. Rows come back ordered by total flags, then by latest
        // flag.
        List<AnticheatLog.Summary> summary = store.summary(target.get().uniqueId(), since);

        if (summary.isEmpty()) {
            context.messages().send(sender, "log.empty",
                    Placeholder.unparsed("player", player), Placeholder.unparsed("hours", String.valueOf(hours)));
            return;
        }

        // The header total adds the merged flag counts of all entries; entries with 12 and 3 flags
        // give 15.
        int total = 0;
        for (AnticheatLog.Summary entry : summary) {
            total += entry.flags();
        }

        context.messages().send(sender, "log.header",
                Placeholder.unparsed("player", player), Placeholder.unparsed("hours", String.valueOf(hours)),
                Placeholder.unparsed("total", String.valueOf(total)));

        for (AnticheatLog.Summary entry : summary) {
            context.messages().send(sender, "log.entry",
                    Placeholder.unparsed("check", entry.check()), Placeholder.unparsed("source", entry.source()),
                    Placeholder.unparsed("count", String.valueOf(entry.flags())),
                    Placeholder.unparsed("vl", AnticheatModule.formatVl(entry.maxViolations())),
                    Placeholder.unparsed("last", context.timeFormat().format(entry.lastAt())));
        }
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // Once the hours argument is being typed, no suggestions are returned.
        if (invocation.argCount() > 1) {
            return Collections.emptyList();
        }
        // An empty prefix is passed while no argument has been typed yet.
        return context.playerSuggestions(
                invocation.sender(), invocation.argCount() == 0 ? "" : invocation.arg(0));
    }
}
