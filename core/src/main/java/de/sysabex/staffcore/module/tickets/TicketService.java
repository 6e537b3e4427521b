/*
 * Runs the ticket workflow on top of TicketRepository: each change is written through the
 * repository, the ticket is read back, an outbox event is queued, and messages go to the creator
 * and to notifying staff. Status moves go through repository.transition with the target status
 * first and the starting statuses last; a false result is returned to the caller as null. The
 * config field is replaced whole on reload and read again on each use, and lastTicket holds each
 * creator's last creation time for the cooldown. reply may call claim and close may call reply, so
 * a closing note takes the full reply path first.
 */
package de.sysabex.staffcore.module.tickets;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.Sender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The ticket logic: creating, replying, claiming, closing and reopening tickets, the cooldown,
 * and the notifications to players and the {@code staffcore.notify.tickets} staff.
 */
public final class TicketService {

    /**
     * Needed for /tickets, and in show it selects the staff action line for anyone who is not the
     * ticket's creator.
     */
    public static final String STAFF_PERMISSION = "staffcore.tickets";
    public static final String NOTIFY_PERMISSION = "staffcore.notify.tickets";

    /** Number of most recent messages shown when viewing a ticket. */
    static final int VIEW_MESSAGES = 10;

    private final ModuleContext context;
    private final TicketRepository repository;
    /**
     * Creator UUID to the System.currentTimeMillis() of their last create; a concurrent map lets
     * calls from different threads read and write it.
     */
    private final Map<UUID, Long> lastTicket = new ConcurrentHashMap<>();
    /**
     * Volatile so a config replaced through config(...) on reload is seen by threads already
     * running service calls.
     */
    private volatile TicketsConfig config;

    TicketService(ModuleContext context, TicketRepository repository, TicketsConfig config) {
        this.context = context;
        this.repository = repository;
        this.config = config;
    }

    void config(TicketsConfig config) {
        this.config = config;
    }

    public List<String> categories() {
        return config.categories;
    }

    public String category(String input) {
        return config.category(input);
    }

    public boolean mayOpenTicket(UUID creator) {
        // With maxOpenTickets 3, a creator with 2 unresolved tickets may open another and one with
        // 3 may not; the config keeps the limit at 1 or more.
        return repository.countUnresolvedOf(creator) < config.maxOpenTickets;
    }

    public int maxMessageLength() {
        return config.maxMessageLength;
    }

    TicketsConfig config() {
        return config;
    }

    TicketRepository repository() {
        return repository;
    }

    /** Seconds the player has to wait before creating another ticket; zero if they may. */
    long cooldownRemaining(UUID creator) {
        Long last = lastTicket.get(creator);
        if (last == null) return 0;
        // Cooldown end minus now, in milliseconds; with a cooldown of 0 this is zero or negative,
        // so the result is 0.
        long remaining = last + config.cooldownSeconds * 1000L - System.currentTimeMillis();
        // Rounds up to whole seconds: with 60 s and a ticket made 59.2 s ago, 800 ms remain and
        // (800 + 999) / 1000 gives 1, so a blocked player never sees 0.
        return remaining <= 0 ? 0 : (remaining + 999) / 1000;
    }

    public Optional<Ticket> find(String publicId) {
        return Optional.ofNullable(repository.findByPublicId(publicId));
    }

    public Ticket create(Sender creator, String category, String body) {
        return create(creator, category, body, "GAME");
    }

    /** Opens a ticket, the body becomes its first message. */
    public Ticket create(Sender creator, String category, String body, String source) {
        // The body is trimmed and cut to the configured length; the subject is the first 100
        // characters of that same text.
        String message = trim(body, config.maxMessageLength);
        Ticket ticket = repository.insert(creator.uniqueId(), creator.name(), category,
                trim(message, 100), context.coreConfig().serverName());
        TicketMessage first = repository.insertMessage(ticket.id(), creator.uniqueId(),
                creator.name(), source, false, message);
        // The cooldown starts only once both inserts have returned, so a failed insert does not
        // block the creator.
        lastTicket.put(creator.uniqueId(), System.currentTimeMillis());

        // The created event is queued before the event for the first message, so the outbox gets
        // the ticket before its message.
        context.outbox().enqueue("ticket.created", payload(ticket));
        context.outbox().enqueue("ticket.message", payload(ticket, first));
        // The resolvers are built separately for each receiver because the status placeholder is
        // rendered for that receiver.
        notifyStaff("notify.new", receiver -> resolvers(ticket, receiver, first));
        return ticket;
    }

    public TicketMessage reply(Ticket ticket, Sender author, boolean staff, String source,
            String body) {
        // Reads the ticket again so the decision uses its stored status, not the caller's copy; a
        // missing or closed ticket gets no reply.
        Ticket current = repository.findByPublicId(ticket.publicId());
        if (current == null || current.status().isClosed()) return null;

        // The first staff reply takes over the ticket.
        if (staff && current.status() == TicketStatus.OPEN) {
            Ticket claimed = claim(current, author);
            // A failed claim means the ticket was closed meanwhile, so it gets no reply either.
            if (claimed == null) return null;
            current = claimed;
        }
        // A final copy is needed because the notification lambdas below capture it.
        final Ticket target = current;
        TicketMessage message = repository.insertMessage(target.id(), author.uniqueId(),
                author.name(), source, staff, trim(body, config.maxMessageLength));

        // Staff replies mark the ticket unread for the creator unless they are online and see
        // the reply in chat. The creator's side is cleared when they look at the ticket.
        PlatformPlayer creator = context.platform().player(target.creatorUuid());
        // The second argument is true only for a staff reply while the creator is offline; player
        // replies never set the creator's unread flag.
        repository.touch(target.id(), staff && creator == null);

        context.outbox().enqueue("ticket.message", payload(target, message));
        // Staff replies also reach the online creator directly, while player replies go only to
        // staff.
        if (staff) {
            if (creator != null) {
                context.messages().send(creator, "reply-received", resolvers(target, creator, message));
            }
            notifyStaff("notify.staff-reply", receiver -> resolvers(target, receiver, message));
        } else {
            notifyStaff("notify.player-reply", receiver -> resolvers(target, receiver, message));
        }
        return message;
    }

    /** Takes a ticket over, {@code null} if it is closed. */
    public Ticket claim(Ticket ticket, Sender handler) {
        // Moves from OPEN or CLAIMED to CLAIMED under the new handler, so another staff member can
        // take over a claimed ticket.
        if (!repository.transition(ticket.id(), TicketStatus.CLAIMED, handler.uniqueId(),
                handler.name(), TicketStatus.OPEN, TicketStatus.CLAIMED)) {
            return null;
        }
        // Read back so the event and notices carry the new status and assignee.
        Ticket updated = repository.findByPublicId(ticket.publicId());
        context.outbox().enqueue("ticket.updated", payload(updated));
        notifyStaff("notify.claimed", receiver -> resolvers(updated, receiver));
        return updated;
    }

    /** Closes a ticket. A non-blank {@code note} becomes the final reply. */
    public Ticket close(Ticket ticket, Sender closer, boolean staff, String source,
            String note) {
        // A non-blank note is posted first as a reply; if that reply fails the close stops with
        // null. A staff close with a note on an OPEN ticket therefore claims it, replies and then
        // closes, queuing two ticket.updated events.
        if (note != null && !note.trim().isEmpty()
                && reply(ticket, closer, staff, source, note) == null) {
            return null;
        }
        // Closing passes null for the handler fields and starts only from OPEN or CLAIMED.
        if (!repository.transition(ticket.id(), TicketStatus.CLOSED, null, null,
                TicketStatus.OPEN, TicketStatus.CLAIMED)) {
            return null;
        }
        Ticket updated = repository.findByPublicId(ticket.publicId());
        context.outbox().enqueue("ticket.updated", payload(updated));
        notifyStaff("notify.closed", receiver -> resolvers(updated, receiver,
                Placeholder.unparsed("handler", closer.name())));
        PlatformPlayer creator = context.platform().player(updated.creatorUuid());
        // The creator gets a notice only while online and only when someone else closed the
        // ticket.
        if (creator != null && !updated.isCreator(closer.uniqueId())) {
            context.messages().send(creator, "closed-by-staff",
                    resolvers(updated, creator, Placeholder.unparsed("handler", closer.name())));
        }
        return updated;
    }

    public Ticket reopen(Ticket ticket, Sender handler) {
        // Reopening starts only from CLOSED and passes null for the handler fields.
        if (!repository.transition(ticket.id(), TicketStatus.OPEN, null, null,
                TicketStatus.CLOSED)) {
            return null;
        }
        Ticket updated = repository.findByPublicId(ticket.publicId());
        context.outbox().enqueue("ticket.updated", payload(updated));
        notifyStaff("notify.reopened", receiver -> resolvers(updated, receiver,
                Placeholder.unparsed("handler", handler.name())));
        return updated;
    }

    // --- Display ----------------------------------------------------------------------

    /** Shows a ticket header, the most recent messages and the available actions. */
    void show(Sender viewer, Ticket ticket) {
        context.messages().send(viewer, "view.header", resolvers(ticket, viewer));

        // With 25 messages the viewer is told that 15 older ones are hidden, and then the 10 most
        // recent are listed.
        long total = repository.countMessages(ticket.id());
        if (total > VIEW_MESSAGES) {
            context.messages().send(viewer, "view.older",
                    Placeholder.unparsed("count", String.valueOf(total - VIEW_MESSAGES)));
        }
        for (TicketMessage message : repository.messages(ticket.id(), VIEW_MESSAGES)) {
            context.messages().send(viewer,
                    message.staff() ? "view.staff-message" : "view.player-message",
                    resolvers(ticket, viewer, message));
        }

        // Staff viewing their own ticket get the player action line.
        context.messages().send(viewer, viewer.hasPermission(STAFF_PERMISSION)
                        && !ticket.isCreator(viewer.uniqueId()) ? "view.staff-actions" : "view.player-actions",
                resolvers(ticket, viewer));

        // Looking at the ticket is the read receipt.
        if (ticket.isCreator(viewer.uniqueId()) && ticket.creatorUnread()) {
            repository.markRead(ticket.id());
        }
    }

    /** Join notice — staff see open tickets, players see the ones with unread replies. */
    void notifyOnJoin(PlatformPlayer player) {
        // The switch is checked on the calling thread, and the counting is handed to runAsync.
        if (!config.notifyOnJoin) return;
        context.scheduler().runAsync(() -> {
            // A staff member with unread replies on their own tickets can get both the staff and
            // the player notice.
            if (player.hasPermission(NOTIFY_PERMISSION)) {
                long open = repository.countOpen();
                if (open > 0) {
                    context.messages().send(player, "join-staff",
                            Placeholder.unparsed("count", String.valueOf(open)));
                }
            }
            long unread = repository.countUnreadOf(player.uniqueId());
            if (unread > 0) {
                context.messages().send(player, "join-player",
                        Placeholder.unparsed("count", String.valueOf(unread)));
            }
        });
    }

    // --- Payloads & Notifications -------------------------------------------------------

    static Map<String, Object> payload(Ticket t) {
        // A LinkedHashMap keeps the keys in insertion order; fields without a value, such as
        // assignee or closed_at, are put in as they are.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", t.id());
        data.put("public_id", t.publicId());
        data.put("status", t.status().name());
        data.put("creator_uuid", t.creatorUuid());
        data.put("creator_name", t.creatorName());
        data.put("category", t.category());
        data.put("subject", t.subject());
        data.put("assignee_uuid", t.assigneeUuid());
        data.put("assignee_name", t.assigneeName());
        data.put("server", t.server());
        data.put("created_at", t.createdAt());
        data.put("updated_at", t.updatedAt());
        data.put("closed_at", t.closedAt());
        return data;
    }

    static Map<String, Object> payload(Ticket t, TicketMessage m) {
        Map<String, Object> data = new LinkedHashMap<>();
        // Here id is the message id; the ticket is named by ticket_id and ticket_public_id.
        data.put("id", m.id());
        data.put("ticket_id", t.id());
        data.put("ticket_public_id", t.publicId());
        data.put("author_uuid", m.authorUuid());
        data.put("author_name", m.authorName());
        data.put("source", m.source());
        data.put("staff", m.staff());
        data.put("body", m.body());
        data.put("created_at", m.createdAt());
        return data;
    }

    /** Notifies the console and all online players with {@link #NOTIFY_PERMISSION}. */
    private void notifyStaff(String key, Function<Sender, TagResolver[]> resolvers) {
        // The console is always sent the message, and each online player is sent it only if they
        // have NOTIFY_PERMISSION.
        Sender console = context.platform().console();
        context.messages().send(console, key, resolvers.apply(console));
        for (PlatformPlayer player : context.platform().onlinePlayers()) {
            if (player.hasPermission(NOTIFY_PERMISSION)) {
                context.messages().send(player, key, resolvers.apply(player));
            }
        }
    }

    TagResolver[] resolvers(Ticket ticket, Sender receiver, TagResolver... extra) {
        // A null message leaves out the author, message and time placeholders.
        return resolvers(ticket, receiver, null, extra);
    }

    TagResolver[] resolvers(Ticket ticket, Sender receiver, TicketMessage message,
            TagResolver... extra) {
        List<TagResolver> list = new ArrayList<>();
        list.add(Placeholder.unparsed("id", ticket.publicId()));
        list.add(Placeholder.unparsed("player", ticket.creatorName()));
        list.add(Placeholder.unparsed("category", ticket.category()));
        list.add(Placeholder.unparsed("subject", ticket.subject()));
        list.add(Placeholder.component("status",
                context.messages().render(receiver, "status." + ticket.status().key())));
        // A ticket without an assignee shows "-".
        list.add(Placeholder.unparsed("assignee", ticket.assigneeName() == null ? "-" : ticket.assigneeName()));
        list.add(Placeholder.unparsed("date", context.timeFormat().format(ticket.createdAt())));
        list.add(Placeholder.unparsed("updated", context.timeFormat().format(ticket.updatedAt())));
        list.add(Placeholder.unparsed("server", ticket.server()));
        if (message != null) {
            list.add(Placeholder.unparsed("author", message.authorName()));
            list.add(Placeholder.unparsed("message", message.body()));
            list.add(Placeholder.unparsed("time", context.timeFormat().format(message.createdAt())));
        }
        // Extra resolvers come last, after the ticket and message placeholders.
        list.addAll(Arrays.asList(extra));
        return list.toArray(new TagResolver[0]);
    }

    private static String trim(String value, int max) {
        // Strips surrounding whitespace and then cuts: with max 100, a 150-character text keeps
        // its first 100 characters.
        String text = value.trim();
        return text.length() > max ? text.substring(0, max) : text;
    }
}
