/*
 * Handles the player ticket command. It rejects non-players, dispatches on the first argument (no
 * argument means list), and checks argument counts, message length and cooldown on the calling
 * thread. Storage work then runs through context.async. View, reply and close first go through
 * withOwnTicket, which resolves the normalized public id and reports any ticket the sender did not
 * create as not found. Tab completion suggests subcommands, configured categories or the sender's
 * own unresolved ids.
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
import java.util.function.Consumer;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * {@code /ticket} (alias {@code /support}) for players.
 *
 * <pre>
 *   /ticket create &lt;category&gt; &lt;message&gt;   open a new ticket
 *   /ticket list                              list your own tickets
 *   /ticket view &lt;id&gt;                        read a ticket
 *   /ticket reply &lt;id&gt; &lt;message&gt;           answer on a ticket
 *   /ticket close &lt;id&gt;                       close your ticket
 * </pre>
 *
 * Every public ticket id resolves within the player's own tickets only — ids of other players
 * cannot be read or closed.
 */
final class TicketCommand implements StaffCommand {

    /**
     * Suggested for the first argument; keep it in step with the cases of the switch in execute.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("create", "list", "view", "reply", "close");
    /**
     * Cap on entries shown by list; ofCreator returns the most recently updated tickets first, so
     * older ones drop off.
     */
    private static final int LIST_SIZE = 10;

    private final ModuleContext context;
    private final TicketService service;

    TicketCommand(ModuleContext context, TicketService service) {
        this.context = context;
        this.service = service;
    }

    @Override public String name() { return "ticket"; }

    @Override public List<String> aliases() { return Collections.singletonList("support"); }

    @Override public String permission() { return "staffcore.ticket"; }

    @Override public boolean permissionDefault() { return true; }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        // Every ticket path keys on the sender's unique id, so only players can use the command.
        if (!sender.isPlayer()) {
            context.coreMessages().send(sender, "general.player-only");
            return;
        }

        // Locale.ROOT keeps matching independent of the server locale, so "VIEW" and "view" both
        // hit the same case.
        String sub = invocation.argCount() == 0 ? "list" : invocation.arg(0).toLowerCase(Locale.ROOT);
        switch (sub) {
            case "create": create(sender, invocation); break;
            case "list": list(sender); break;
            case "view":
            case "reply":
            case "close":
                // Reply needs an id plus at least one word (for example "reply ab12cd hi" gives 3
                // args); view and close need only the id.
                if (invocation.argCount() < (sub.equals("reply") ? 3 : 2)) {
                    usage(sender);
                    return;
                }
                // The lambda runs on the async task after the ownership check, so it only ever
                // sees tickets the sender created.
                withOwnTicket(sender, invocation.arg(1), ticket -> {
                    if (sub.equals("view")) {
                        service.show(sender, ticket);
                    } else if (sub.equals("reply")) {
                        // Everything after the id becomes the reply text, rejoined with single
                        // spaces.
                        String text = join(invocation, 2);
                        if (tooLong(sender, text)) {
                            return;
                        }
                        // A null result from reply is reported with the is-closed message;
                        // otherwise the sender gets a confirmation.
                        if (service.reply(ticket, sender, false, "GAME", text) == null) {
                            context.messages().send(sender, "is-closed", service.resolvers(ticket, sender));
                        } else {
                            context.messages().send(sender, "replied", service.resolvers(ticket, sender));
                        }
                    } else {
                        // On success the returned ticket feeds the placeholders so they show its
                        // updated state; on null the original ticket is used with the is-closed
                        // message.
                        Ticket closed = service.close(ticket, sender, false, "GAME", null);
                        context.messages().send(sender, closed == null ? "is-closed" : "closed-own",
                                service.resolvers(closed == null ? ticket : closed, sender));
                    }
                });
                break;
            default:
                usage(sender);
                break;
        }
    }

    private void create(Sender sender, CommandInvocation invocation) {
        TicketsConfig config = service.config();
        // Needs a category and at least one word of message; the short form also lists the
        // configured categories as a hint.
        if (invocation.argCount() < 3) {
            context.coreMessages().send(sender, "general.usage",
                    Placeholder.unparsed("usage", "/ticket create <category> <message>"));
            context.messages().send(sender, "categories",
                    Placeholder.unparsed("categories", String.join(", ", config.categories)));
            return;
        }

        // config.category returns null for input that matches no configured category, which
        // triggers the unknown-category reply.
        String category = config.category(invocation.arg(1));
        if (category == null) {
            context.messages().send(sender, "category-unknown",
                    Placeholder.unparsed("categories", String.join(", ", config.categories)));
            return;
        }

        String text = join(invocation, 2);
        if (tooLong(sender, text)) {
            return;
        }

        // Cooldown is checked before any async work; the bypass permission skips both this check
        // and the open-ticket limit below.
        long cooldown = service.cooldownRemaining(sender.uniqueId());
        if (cooldown > 0 && !sender.hasPermission("staffcore.ticket.bypass-limit")) {
            context.messages().send(sender, "cooldown",
                    Placeholder.unparsed("seconds", String.valueOf(cooldown)));
            return;
        }

        context.async(sender, () -> {
            // Runs off the calling thread because it queries storage; with maxOpenTickets 3 and
            // three OPEN or CLAIMED tickets, a fourth is refused.
            if (!sender.hasPermission("staffcore.ticket.bypass-limit")
                    && service.repository().countUnresolvedOf(sender.uniqueId()) >= config.maxOpenTickets) {
                context.messages().send(sender, "limit",
                        Placeholder.unparsed("max", String.valueOf(config.maxOpenTickets)));
                return;
            }
            Ticket ticket = service.create(sender, category, text);
            context.messages().send(sender, "created", service.resolvers(ticket, sender));
        });
    }

    private void list(Sender sender) {
        context.async(sender, () -> {
            // At most LIST_SIZE rows, newest activity first; unread entries use a separate message
            // key.
            List<Ticket> tickets = service.repository().ofCreator(sender.uniqueId(), LIST_SIZE);
            if (tickets.isEmpty()) {
                context.messages().send(sender, "own-list.empty");
                return;
            }
            context.messages().send(sender, "own-list.header");
            for (Ticket ticket : tickets) {
                context.messages().send(sender,
                        ticket.creatorUnread() ? "own-list.entry-unread" : "own-list.entry",
                        service.resolvers(ticket, sender));
            }
        });
    }

    private void withOwnTicket(Sender sender, String rawId, Consumer<Ticket> action) {
        // Normalized before going async so the lookup and the not-found message both use the same
        // form of the id.
        String id = ShortId.normalize(rawId);
        context.async(sender, () -> {
            Optional<Ticket> ticket = service.find(id);
            // Ownership is enforced here: a ticket that is not the sender's looks like "not found".
            if (!ticket.isPresent() || !ticket.get().isCreator(sender.uniqueId())) {
                context.messages().send(sender, "not-found",
                        Placeholder.unparsed("id", id));
                return;
            }
            action.accept(ticket.get());
        });
    }

    /**
     * Length is counted in chars of the already joined and trimmed text, so surrounding spaces do
     * not count.
     */
    private boolean tooLong(Sender sender, String text) {
        int max = service.config().maxMessageLength;
        if (text.length() > max) {
            context.messages().send(sender, "too-long", Placeholder.unparsed("max", String.valueOf(max)));
            return true;
        }
        return false;
    }

    /**
     * Joins args from index from to the end with single spaces and trims; args [reply, ab12cd,
     * hello, world] with from 2 give "hello world".
     */
    static String join(CommandInvocation invocation, int from) {
        return String.join(" ", Arrays.copyOfRange(invocation.args(), from, invocation.argCount())).trim();
    }

    private void usage(Sender sender) {
        context.coreMessages().send(sender, "general.usage",
                Placeholder.unparsed("usage",
                        "/ticket create <category> <message> | /ticket list | /ticket <view|close> <id> | /ticket reply <id> <message>"));
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // With zero args the empty prefix matches every subcommand; with one arg it filters by
        // what has been typed so far.
        if (invocation.argCount() <= 1) {
            return CommandRegistry.filter(SUBCOMMANDS, invocation.argCount() == 0 ? "" : invocation.arg(0));
        }
        if (invocation.argCount() == 2) {
            String sub = invocation.arg(0).toLowerCase(Locale.ROOT);
            if (sub.equals("create")) {
                return CommandRegistry.filter(service.config().categories, invocation.arg(1));
            }
            // Offer the sender's own most-recent ids for the id-taking subcommands.
            if (!sub.equals("list") && invocation.sender().uniqueId() != null) {
                return CommandRegistry.filter(service.repository().idsOf(invocation.sender().uniqueId()),
                        invocation.arg(1));
            }
        }
        // Any third or later argument, and unknown subcommands, get no suggestions.
        return Collections.emptyList();
    }
}
