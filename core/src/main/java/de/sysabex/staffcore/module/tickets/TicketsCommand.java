/*
 * Parses /tickets arguments on the calling thread and passes all repository work to context.async.
 * A bare number or "list" shows a page of unresolved tickets, while the other subcommands need an
 * id (reply also needs text), look the ticket up and call the matching TicketService method. A
 * null result from the service becomes an is-closed or not-closed message. Senders with the notify
 * permission get no confirmation, since the service's broadcast already reaches online holders of
 * that permission.
 */
package de.sysabex.staffcore.module.tickets;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.ShortId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * {@code /tickets}: the staff overview of unresolved tickets and the view, claim, reply, close
 * and reopen subcommands.
 */
final class TicketsCommand implements StaffCommand {

    private static final int PAGE_SIZE = 8;
    private static final List<String> SUBCOMMANDS =
            Arrays.asList("list", "view", "claim", "reply", "close", "reopen");

    private final ModuleContext context;
    private final TicketService service;

    TicketsCommand(ModuleContext context, TicketService service) {
        this.context = context;
        this.service = service;
    }

    @Override
    public String name() {
        return "tickets";
    }

    @Override
    public String permission() {
        return TicketService.STAFF_PERMISSION;
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        // With no arguments the command lists the first page.
        String sub = invocation.argCount() == 0 ? "list" : invocation.arg(0).toLowerCase(Locale.ROOT);

        // "/tickets 3" acts like "/tickets list 3"; at most nine digits keeps Integer.parseInt
        // within int range.
        if (sub.matches("\\d{1,9}")) {
            list(sender, Integer.parseInt(sub));
            return;
        }
        if (!SUBCOMMANDS.contains(sub)) {
            usage(sender);
            return;
        }
        if (sub.equals("list")) {
            int page = invocation.argCount() > 1 && invocation.arg(1).matches("\\d{1,9}")
                    ? Integer.parseInt(invocation.arg(1)) : 1;
            list(sender, page);
            return;
        }
        // reply needs an id and a message, and every other subcommand needs at least an id.
        if (invocation.argCount() < (sub.equals("reply") ? 3 : 2)) {
            usage(sender);
            return;
        }

        String id = ShortId.normalize(invocation.arg(1));
        // The text is null when only an id was given, so close without text adds no note.
        String text = invocation.argCount() > 2 ? TicketCommand.join(invocation, 2) : null;
        // Overlong text is rejected before any repository access; the service would otherwise cut
        // it.
        if (text != null && text.length() > service.config().maxMessageLength) {
            context.messages().send(sender, "too-long",
                    Placeholder.unparsed("max", String.valueOf(service.config().maxMessageLength)));
            return;
        }

        context.async(sender, () -> {
            Optional<Ticket> found = service.find(id);
            if (!found.isPresent()) {
                context.messages().send(sender, "not-found", Placeholder.unparsed("id", id));
                return;
            }
            Ticket ticket = found.get();
            boolean notified = sender.hasPermission(TicketService.NOTIFY_PERMISSION);

            switch (sub) {
                case "view" -> service.show(sender, ticket);
                case "claim" -> {
                    Ticket claimed = service.claim(ticket, sender);
                    if (claimed == null) {
                        context.messages().send(sender, "is-closed", service.resolvers(ticket, sender));
                    } else if (!notified) {
                        context.messages().send(sender, "claimed", service.resolvers(claimed, sender));
                    }
                }
                case "reply" -> {
                    if (service.reply(ticket, sender, true, "GAME", text) == null) {
                        context.messages().send(sender, "is-closed", service.resolvers(ticket, sender));
                    } else if (!notified) {
                        context.messages().send(sender, "replied", service.resolvers(ticket, sender));
                    }
                }
                case "close" -> {
                    Ticket closed = service.close(ticket, sender, true, "GAME", text);
                    if (closed == null) {
                        context.messages().send(sender, "is-closed", service.resolvers(ticket, sender));
                    } else if (!notified) {
                        context.messages().send(sender, "closed", service.resolvers(closed, sender));
                    }
                }
                // After the checks above, reopen is the only subcommand left.
                default -> {
                    Ticket reopened = service.reopen(ticket, sender);
                    if (reopened == null) {
                        context.messages().send(sender, "not-closed", service.resolvers(ticket, sender));
                    } else if (!notified) {
                        context.messages().send(sender, "reopened", service.resolvers(reopened, sender));
                    }
                }
            }
        });
    }

    private void list(Sender sender, int page) {
        context.async(sender, () -> {
            long total = service.repository().countUnresolved();
            if (total == 0) {
                context.messages().send(sender, "list.empty");
                return;
            }
            // Rounds up: 17 tickets give (17 + 7) / 8 = 3 pages.
            int pages = (int) ((total + PAGE_SIZE - 1) / PAGE_SIZE);
            // Clamps the page, so 0 becomes 1 and 99 becomes 3 when there are 3 pages; page 3 then
            // starts at offset 16.
            int current = Math.max(1, Math.min(page, pages));

            context.messages().send(sender, "list.header",
                    Placeholder.unparsed("total", String.valueOf(total)),
                    Placeholder.unparsed("page", String.valueOf(current)),
                    Placeholder.unparsed("pages", String.valueOf(pages)));
            for (Ticket ticket : service.repository()
                    .unresolved((current - 1) * PAGE_SIZE, PAGE_SIZE)) {
                context.messages().send(sender, "list.entry", service.resolvers(ticket, sender));
            }
        });
    }

    private void usage(Sender sender) {
        context.coreMessages().send(sender, "general.usage", Placeholder.unparsed("usage",
                "/tickets [page] | /tickets <view|claim|reopen> <id> | "
                        + "/tickets reply <id> <message> | /tickets close <id> [message]"));
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // The first argument completes to subcommands, and the second argument of any subcommand
        // except list completes to unresolved ticket ids.
        if (invocation.argCount() <= 1) {
            return CommandRegistry.filter(SUBCOMMANDS, invocation.argCount() == 0 ? "" : invocation.arg(0));
        }
        if (invocation.argCount() == 2 && !"list".equalsIgnoreCase(invocation.arg(0))) {
            return CommandRegistry.filter(service.repository().unresolvedIds(), invocation.arg(1));
        }
        return Collections.emptyList();
    }
}
