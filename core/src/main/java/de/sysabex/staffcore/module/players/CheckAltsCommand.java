/*
 * Handles the /checkalts staff command, which lists other accounts that share an IP with one
 * target player. execute checks the argument count on the calling thread, then moves the lookup
 * and database reads onto context.async. There PlayerLookup resolves the name and
 * PlayerService.alts supplies the matches. Each match is shown as online or offline, with its
 * last-seen time formatted by the context's time formatter. suggest offers player names only while
 * the first argument is being typed.
 */
package de.sysabex.staffcore.module.players;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

final class CheckAltsCommand implements StaffCommand {

    private final ModuleContext context;
    private final PlayerService players;
    private final PlayerLookup lookup;

    CheckAltsCommand(ModuleContext context, PlayerService players, PlayerLookup lookup) {
        this.context = context;
        this.players = players;
        this.lookup = lookup;
    }

    @Override public String name() {
        return "checkalts";
    }

    @Override public List<String> aliases() {
        return Collections.singletonList("alts");
    }

    @Override public String permission() {
        return "staffcore.checkalts";
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        // Exactly one argument is accepted, so both "/checkalts" alone and "/checkalts a b" get
        // the usage message and do no database work.
        if (invocation.argCount() != 1) {
            context.coreMessages().send(sender, "general.usage", Placeholder.unparsed("usage", "/checkalts <player>"));
            return;
        }
        context.async(sender, () -> {
            Optional<PlayerRecord> target = lookup.resolve(sender, invocation.arg(0));
            // resolve has already told the sender that the player is unknown, so returning
            // silently avoids a second message.
            if (!target.isPresent()) {
                return;
            }
            List<PlayerRecord> alts = players.alts(target.get().uniqueId());
            if (alts.isEmpty()) {
                context.messages().send(sender, "alts.none", Placeholder.unparsed("player", target.get().name()));
                return;
            }
            context.messages().send(sender, "alts.header",
                    Placeholder.unparsed("player", target.get().name()),
                    Placeholder.unparsed("count", String.valueOf(alts.size())));
            for (PlayerRecord alt : alts) {
                // Online status is a live platform check by UUID at the moment of sending, not
                // anything stored in the record.
                boolean online = context.platform().player(alt.uniqueId()) != null;
                context.messages().send(sender, online ? "alts.entry-online" : "alts.entry-offline",
                        Placeholder.unparsed("player", alt.name()),
                        Placeholder.unparsed("last_seen", context.timeFormat().format(alt.lastSeen())));
            }
        });
    }

    @Override public List<String> suggest(CommandInvocation invocation) {
        // With no arguments yet, the prefix passed on is the empty string; from the second
        // argument on, nothing is suggested.
        return invocation.argCount() <= 1
                ? context.playerSuggestions(invocation.sender(), invocation.argCount() == 0 ? "" : invocation.arg(0))
                : Collections.emptyList();
    }
}
