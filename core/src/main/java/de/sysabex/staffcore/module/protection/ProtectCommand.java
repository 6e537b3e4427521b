/*
 * Handles /protect with the subcommands list, add and remove for protected players. list reads the
 * service's in-memory names directly. add and remove resolve the target through PlayerLookup on
 * context.async, then call protect or unprotect, and the boolean result picks the message.
 * Anything else, including a wrong argument count, falls through to the usage message.
 */
package de.sysabex.staffcore.module.protection;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

final class ProtectCommand implements StaffCommand {

    private final ModuleContext context;
    private final SqlProtectionService protection;
    private final PlayerLookup lookup;

    ProtectCommand(ModuleContext context, SqlProtectionService protection, PlayerLookup lookup) {
        this.context = context;
        this.protection = protection;
        this.lookup = lookup;
    }

    @Override public String name() {
        return "protect";
    }

    @Override public String permission() {
        return "staffcore.protect";
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        // The subcommand is lowercased once so that "ADD" and "add" match. With no arguments it is
        // empty and ends at the usage message.
        String sub = invocation.argCount() == 0 ? "" : invocation.arg(0).toLowerCase(Locale.ROOT);

        if (sub.equals("list")) {
            List<String> names = protection.listed();
            // Both the count and players placeholders are supplied whichever key is chosen, so
            // either message template may use them.
            context.messages().send(sender, names.isEmpty() ? "list.empty" : "list.entries",
                    Placeholder.unparsed("count", String.valueOf(names.size())),
                    Placeholder.unparsed("players", String.join(", ", names)));
            return;
        }

        // add and remove need exactly one player argument; "/protect add" alone or with extra
        // words reaches the usage message.
        if (invocation.argCount() == 2 && (sub.equals("add") || sub.equals("remove"))) {
            context.async(sender, () -> {
                Optional<PlayerRecord> target = lookup.resolve(sender, invocation.arg(1));
                if (!target.isPresent()) {
                    return;
                }
                String name = target.get().name();
                if (sub.equals("add")) {
                    // The sender's name is stored as the addedBy value of the new entry.
                    boolean added = protection.protect(target.get().uniqueId(), name, sender.name());
                    context.messages().send(sender, added ? "added" : "already",
                            Placeholder.unparsed("player", name));
                } else {
                    boolean removed = protection.unprotect(target.get().uniqueId());
                    context.messages().send(sender, removed ? "removed" : "not-protected",
                            Placeholder.unparsed("player", name));
                }
            });
            return;
        }

        context.coreMessages().send(sender, "general.usage",
                Placeholder.unparsed("usage", "/protect <add|remove|list> [player]"));
    }

    @Override public List<String> suggest(CommandInvocation invocation) {
        if (invocation.argCount() <= 1) {
            return CommandRegistry.filter(Arrays.asList("add", "remove", "list"),
                    invocation.argCount() == 0 ? "" : invocation.arg(0));
        }
        if (invocation.argCount() == 2) {
            // For remove, the candidates are the stored protected names; every other subcommand
            // gets the player suggestions the context offers.
            return "remove".equalsIgnoreCase(invocation.arg(0))
                    ? CommandRegistry.filter(protection.listed(), invocation.arg(1))
                    : context.playerSuggestions(invocation.sender(), invocation.arg(1));
        }
        return Collections.emptyList();
    }
}
