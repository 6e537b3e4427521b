/*
 * Answers the check command with a read-out about one player. After requiring exactly one
 * argument, it resolves the player off the calling thread and sends four messages in order. The
 * first is a header with identity, online status, first and last seen times and IP. Ban status and
 * mute status follow, then counts of active warns, all history entries and alt accounts. Ban
 * status falls back to an IP ban on the player's last known IP when no UUID ban is active.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerRecord;
import de.sysabex.staffcore.module.players.PlayerService;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** /check <player> — comprehensive player read-out: identity, IP, ban/mute status, stats. */
final class CheckCommand implements StaffCommand {

    private final ModuleContext context;
    private final PunishmentService service;
    private final PlayerService players;
    private final PlayerLookup lookup;

    CheckCommand(ModuleContext context, PunishmentService service, PlayerService players, PlayerLookup lookup) {
        this.context = context;
        this.service = service;
        this.players = players;
        this.lookup = lookup;
    }

    @Override
    public String name() {
        return "check";
    }

    @Override
    public String permission() {
        return "staffcore.check";
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        if (invocation.argCount() != 1) {
            context.coreMessages().send(sender, "general.usage", Placeholder.unparsed("usage", "/check <player>"));
            return;
        }
        context.async(sender, () -> {
            // No message is sent from here when the lookup finds nothing; the task simply ends.
            Optional<PlayerRecord> resolved = lookup.resolve(sender, invocation.arg(0));
            if (resolved.isEmpty()) {
                return;
            }
            PlayerRecord record = resolved.get();
            // Every active-state query below uses this one timestamp, so the ban, mute and warn
            // results share the same cutoff.
            long now = System.currentTimeMillis();
            PunishmentRepository repo = service.repository();

            // Online means the platform returns a player object for this UUID; the status line is
            // rendered as a nested component carrying the last seen time.
            boolean online = context.platform().player(record.uniqueId()) != null;
            // Without this permission, or with no recorded IP, the header shows *** in place of
            // the address.
            boolean seeIp = sender.hasPermission("staffcore.check.ip");

            context.messages().send(sender, "check.header",
                    Placeholder.unparsed("player", record.name()),
                    Placeholder.unparsed("uuid", record.uniqueId().toString()),
                    Placeholder.component("status", context.messages().render(sender,
                            online ? "check.online" : "check.offline",
                            Placeholder.unparsed("last_seen", context.timeFormat().format(record.lastSeen())))),
                    Placeholder.unparsed("first_seen", context.timeFormat().format(record.firstSeen())),
                    Placeholder.unparsed("ip", seeIp && record.lastIp() != null ? record.lastIp() : "***"));

            Punishment ban = repo.findActive(PunishmentType.BAN, record.uniqueId(), now);
            // A UUID ban takes precedence; the IP ban query runs only when none is found and an IP
            // is on record, so a player banned both ways is shown with the UUID ban.
            if (ban == null && record.lastIp() != null) {
                ban = repo.findActiveIpBan(record.lastIp(), now);
            }
            Punishment mute = repo.findActive(PunishmentType.MUTE, record.uniqueId(), now);

            // The not-banned and not-muted messages get an empty resolver array because there is
            // no punishment to fill their placeholders.
            context.messages().send(sender, ban == null ? "check.not-banned" : "check.banned",
                    ban == null ? new TagResolver[0] : service.resolvers(ban, sender));
            context.messages().send(sender, mute == null ? "check.not-muted" : "check.muted",
                    mute == null ? new TagResolver[0] : service.resolvers(mute, sender));
            // Passing null as the type filter counts history entries of every type.
            context.messages().send(sender, "check.stats",
                    Placeholder.unparsed("player", record.name()),
                    Placeholder.unparsed("warns", String.valueOf(repo.countActiveWarns(record.uniqueId(), now))),
                    Placeholder.unparsed("history", String.valueOf(repo.countHistory(record.uniqueId(), null))),
                    Placeholder.unparsed("alts", String.valueOf(players.alts(record.uniqueId()).size())));
        });
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // Player names are suggested only for the first argument; with no argument typed yet an
        // empty prefix matches all suggestions.
        return invocation.argCount() <= 1
                ? context.playerSuggestions(invocation.sender(),
                        invocation.argCount() == 0 ? "" : invocation.arg(0))
                : Collections.emptyList();
    }
}
