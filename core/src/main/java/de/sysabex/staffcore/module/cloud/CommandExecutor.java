/*
 * Routes commands queued by the panel to per-module handlers by their type string, and reports
 * each result as an Outcome that holds a success flag and an ordered result map. Each handler
 * first asks the module context for its optional service and fails with a "<module>_disabled"
 * error when that service is absent. Payload values are read through string(), which throws
 * IllegalArgumentException for a missing key. UUID.fromString throws the same exception on bad
 * input, and execute turns both into an "invalid_payload" failure. Staff actions run as a
 * WebSender that carries only the actor label, while player actions run as a WebSender built from
 * the uuid and name in the payload.
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.DurationParser;
import de.sysabex.staffcore.core.util.ShortId;
import de.sysabex.staffcore.module.maintenance.MaintenanceService;
import de.sysabex.staffcore.module.punishments.Actor;
import de.sysabex.staffcore.module.punishments.Punishment;
import de.sysabex.staffcore.module.punishments.PunishmentService;
import de.sysabex.staffcore.module.punishments.PunishmentType;
import de.sysabex.staffcore.module.reports.Report;
import de.sysabex.staffcore.module.reports.ReportService;
import de.sysabex.staffcore.module.reports.ReportStatus;
import de.sysabex.staffcore.module.staffchat.StaffChatService;
import de.sysabex.staffcore.module.tickets.Ticket;
import de.sysabex.staffcore.module.tickets.TicketMessage;
import de.sysabex.staffcore.module.tickets.TicketService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/**
 * Applies commands the panel queued for the server and returns their outcome:
 * {@code succeeded=false} carries an {@code error} entry, {@code succeeded=true}
 * carries optional result fields.
 */
final class CommandExecutor {

    /**
     * Handlers look up their module service through this context on each call and keep no
     * reference to it between commands.
     */
    private final ModuleContext context;
    /**
     * Used only by permissions.check, to look up the requested nodes for the given players.
     */
    private final RoleSync roleSync;
    private final LiveChatRelay liveChat;
    /**
     * console.execute and plugin.update hand their work to these collaborators and return whatever
     * Outcome they produce.
     */
    private final WebConsole console;
    private final PluginUpdater updater;

    CommandExecutor(ModuleContext context, RoleSync roleSync, LiveChatRelay liveChat, WebConsole console,
                    PluginUpdater updater) {
        this.context = context;
        this.roleSync = roleSync;
        this.liveChat = liveChat;
        this.console = console;
        this.updater = updater;
    }

    /** A command outcome: accepted or rejected, plus optional result fields. */
    static final class Outcome {
        /**
         * True for accepted commands; a false outcome always has an "error" entry in result.
         */
        final boolean succeeded;
        /**
         * A mutable LinkedHashMap, so entries keep their insertion order, and callers can add
         * fields after creation, as the already_active case does.
         */
        final Map<String, Object> result;

        private Outcome(boolean succeeded, Map<String, Object> result) {
            this.succeeded = succeeded;
            this.result = result;
        }

        /**
         * A null key gives an empty result map, which livechat.message uses for a bare
         * acknowledgement.
         */
        static Outcome ok(String key, Object value) {
            Map<String, Object> result = new LinkedHashMap<>();
            if (key != null) result.put(key, value);
            return new Outcome(true, result);
        }

        static Outcome failed(String error) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("error", error);
            return new Outcome(false, result);
        }
    }

    /**
     * The type picks the handler. The label derived from issuedBy becomes the actor on staff
     * actions, while plugin.update receives the raw issuedBy instead.
     */
    Outcome execute(String type, Map<String, Object> payload, String issuedBy) {
        // A null or empty issuedBy gives "Web (Web)". Otherwise " (Web)" is appended and the whole
        // label is cut to 32 characters, so a 30-character name keeps only " (W" of the suffix.
        String actorName = trim((issuedBy == null || issuedBy.isEmpty() ? "Web" : issuedBy) + " (Web)", 32);
        try {
            switch (type) {
                case "punishment.apply": return applyPunishment(payload, actorName);
                case "punishment.revoke": return revokePunishment(payload, actorName);
                case "report.update": return updateReport(payload, actorName);
                case "ticket.reply": return replyTicket(payload, actorName);
                case "ticket.update": return updateTicket(payload, actorName);
                case "ticket.create": return createPlayerTicket(payload);
                case "ticket.player_reply": return playerReply(payload);
                case "ticket.player_close": return playerClose(payload);
                case "permissions.check": return checkPermissions(payload);
                case "console.execute": return console.execute(string(payload, "command"));
                case "livechat.message":
                    liveChat.show(payload);
                    // The relay gets the whole payload and its result is not checked, so this
                    // command always succeeds.
                    return Outcome.ok(null, null);
                case "staffchat.message": return staffChat(payload);
                case "maintenance.set": return setMaintenance(payload, actorName);
                case "plugin.update": return updater.executeCommand(payload, issuedBy);
                default: return Outcome.failed("unsupported_command");
            }
        } catch (IllegalArgumentException ex) {
            // The exception message becomes part of the error, e.g. a payload without target_uuid
            // yields "invalid_payload: missing target_uuid".
            return Outcome.failed("invalid_payload: " + ex.getMessage());
        }
    }

    private Outcome applyPunishment(Map<String, Object> data, String actorName) {
        Optional<PunishmentService> service = context.staffCore().service(PunishmentService.class);
        if (service.isEmpty()) return Outcome.failed("punishments_module_disabled");
        PunishmentType type = PunishmentType.parse(string(data, "type"));
        // Rejected before the target UUID is parsed, so an IP ban fails with unsupported_type even
        // when the rest of the payload is malformed.
        if (type == PunishmentType.IPBAN) return Outcome.failed("unsupported_type"); // IP bans are not applied via web
        UUID target = UUID.fromString(string(data, "target_uuid"));
        Long duration = null;
        // The duration stays null when the key is absent, when its text is empty, or when the
        // parser returns -1.
        Object rawDuration = data.get("duration");
        if (rawDuration != null && !rawDuration.toString().isEmpty()) {
            long millis = DurationParser.parseMillis(rawDuration.toString());
            duration = millis == -1L ? null : millis;
        }
        // The target name is cut to 16 characters and the reason to 255. The actor has no UUID,
        // uses the "WEB" source and the false flag. Silent mode applies only when the payload
        // holds a real Boolean true, so a string "true" does not count.
        PunishmentService.Result result = service.get().punish(type, target, trim(string(data, "target_name"), 16),
                null, trim(string(data, "reason"), 255), null, duration,
                new Actor(null, actorName, "WEB", false), Boolean.TRUE.equals(data.get("silent")));
        // Unlisted statuses fall through to their enum name in lower case, which becomes the error
        // text.
        return switch (result.status()) {
            case CREATED -> Outcome.ok("public_id", result.punishment().publicId());
            case ALREADY_ACTIVE -> {
                Outcome already = Outcome.failed("already_active");
                // Added after creation, so the caller gets both the error and the id of the
                // punishment that is already in force.
                already.result.put("public_id", result.punishment().publicId());
                yield already;
            }
            case PROTECTED -> Outcome.failed("protected");
            case NOT_ONLINE -> Outcome.failed("not_online");
            default -> Outcome.failed(result.status().name().toLowerCase(Locale.ROOT));
        };
    }

    private Outcome setMaintenance(Map<String, Object> data, String actorName) {
        Optional<MaintenanceService> service = context.staffCore().service(MaintenanceService.class);
        if (service.isEmpty()) return Outcome.failed("maintenance_module_disabled");
        // Only a real Boolean true switches maintenance on. A false, missing or non-Boolean value
        // takes the switch-off branch.
        if (Boolean.TRUE.equals(data.get("enabled"))) {
            Object minutes = data.get("minutes");
            Long endsAt = null;
            // Minutes are optional, and a non-number value is ignored, which leaves endsAt null.
            if (minutes instanceof Number n) {
                long m = n.longValue();
                // The accepted range is 1 to 129,600 minutes (90 × 1440). For example, 60 minutes
                // gives an end time of now + 3,600,000 ms. A value outside the range becomes
                // "invalid_payload: minutes".
                if (m < 1 || m > 129_600) throw new IllegalArgumentException("minutes"); // max 90 days
                endsAt = System.currentTimeMillis() + m * 60_000L;
            }
            Object reason = data.get("reason");
            // A negative return from switchOn is reported as already_on.
            if (service.get().switchOn(actorName, reason == null ? null : trim(reason.toString(), 255),
                    endsAt) < 0) return Outcome.failed("already_on");
        } else if (!service.get().switchOff(actorName)) {
            return Outcome.failed("already_off");
        }
        // Both successful switches reply with the service's current snapshot.
        return Outcome.ok("maintenance", service.get().snapshot());
    }

    private Outcome staffChat(Map<String, Object> data) {
        Optional<StaffChatService> service = context.staffCore().service(StaffChatService.class);
        if (service.isEmpty()) return Outcome.failed("staffchat_module_disabled");
        StaffChatService.Result result = service.get().receive(data);
        if (result == StaffChatService.Result.UNKNOWN_CHANNEL) return Outcome.failed("unknown_channel");
        // A duplicate message still counts as a success; the flag only tells the panel it was
        // already seen.
        return Outcome.ok("duplicate", result == StaffChatService.Result.DUPLICATE);
    }

    private Outcome revokePunishment(Map<String, Object> data, String actorName) {
        Optional<PunishmentService> service = context.staffCore().service(PunishmentService.class);
        if (service.isEmpty()) return Outcome.failed("punishments_module_disabled");
        Optional<Punishment> punishment = service.get().findByPublicId(
                ShortId.normalize(string(data, "public_id")));
        // An unknown id and a punishment that has expired by now give the same not_active error.
        if (punishment.isEmpty() || !punishment.get().isActive(System.currentTimeMillis())) {
            return Outcome.failed("not_active");
        }
        Object reason = data.get("reason");
        // A missing reason becomes "-". Unlike applyPunishment, this actor is built with the true
        // flag.
        Punishment revoked = service.get().revoke(punishment.get(),
                new Actor(null, actorName, "WEB", true), trim(reason == null ? "-" : reason.toString(), 255));
        // A null from revoke is also treated as not_active.
        return revoked == null ? Outcome.failed("not_active") : Outcome.ok("public_id", revoked.publicId());
    }

    private Outcome updateReport(Map<String, Object> data, String actorName) {
        Optional<ReportService> service = context.staffCore().service(ReportService.class);
        if (service.isEmpty()) return Outcome.failed("reports_module_disabled");
        Optional<Report> report = service.get().find(ShortId.normalize(string(data, "public_id")));
        if (report.isEmpty()) return Outcome.failed("unknown_report");
        // The handler has no UUID, and its hasPermission always answers false.
        Sender handler = new WebSender(actorName);
        String action = string(data, "action");
        Report updated;
        if (action.equals("claim")) {
            updated = service.get().claim(report.get(), handler);
        } else if (action.equals("accept") || action.equals("deny")) {
            Object note = data.get("note");
            updated = service.get().close(report.get(), handler,
                    action.equals("accept") ? ReportStatus.ACCEPTED : ReportStatus.DENIED,
                    note == null ? null : trim(note.toString(), 255));
        } else {
            return Outcome.failed("unsupported_action");
        }
        // A null from claim or close means the report was not in a state that allows the action.
        return updated == null ? Outcome.failed("invalid_state") : Outcome.ok("status", updated.status().name());
    }

    private Outcome replyTicket(Map<String, Object> data, String actorName) {
        Optional<TicketService> service = context.staffCore().service(TicketService.class);
        if (service.isEmpty()) return Outcome.failed("tickets_module_disabled");
        Optional<Ticket> ticket = service.get().find(ShortId.normalize(string(data, "public_id")));
        if (ticket.isEmpty()) return Outcome.failed("unknown_ticket");
        // The body is trimmed but not length-checked here, unlike on the player paths, which also
        // enforce maxMessageLength.
        String body = string(data, "body").trim();
        if (body.isEmpty()) return Outcome.failed("empty_message");
        // The true flag marks a staff reply; playerReply passes false.
        TicketMessage message = service.get().reply(ticket.get(), new WebSender(actorName), true, "WEB", body);
        return message == null ? Outcome.failed("ticket_closed") : Outcome.ok("message_id", message.id());
    }

    // A ticket opened from the panel on behalf of a player.
    private Outcome createPlayerTicket(Map<String, Object> data) {
        Optional<TicketService> service = context.staffCore().service(TicketService.class);
        if (service.isEmpty()) return Outcome.failed("tickets_module_disabled");
        // The player is parsed before anything else, so a bad uuid or name fails with
        // invalid_payload even when the category is also unknown.
        Sender player = player(data);
        // The service resolves the requested category and returns null when there is no match.
        String category = service.get().category(string(data, "category"));
        String body = string(data, "body").trim();
        if (category == null) return Outcome.failed("unknown_category");
        if (body.isEmpty() || body.length() > service.get().maxMessageLength()) {
            return Outcome.failed("invalid_message");
        }
        // The per-player open-ticket check runs only after the category and body are valid.
        if (!service.get().mayOpenTicket(player.uniqueId())) return Outcome.failed("limit");
        Ticket ticket = service.get().create(player, category, body, "WEB");
        return Outcome.ok("public_id", ticket.publicId());
    }

    // The player's own reply via the panel: the creator check is the authorization.
    private Outcome playerReply(Map<String, Object> data) {
        Optional<TicketService> service = context.staffCore().service(TicketService.class);
        if (service.isEmpty()) return Outcome.failed("tickets_module_disabled");
        Sender player = player(data);
        Optional<Ticket> ticket = service.get().find(ShortId.normalize(string(data, "public_id")));
        if (ticket.isEmpty() || !ticket.get().isCreator(player.uniqueId())) {
            return Outcome.failed("unknown_ticket"); // also hides whether the ticket exists
        }
        String body = string(data, "body").trim();
        if (body.isEmpty() || body.length() > service.get().maxMessageLength()) {
            return Outcome.failed("invalid_message");
        }
        // The reply is sent as the player with the non-staff flag.
        TicketMessage message = service.get().reply(ticket.get(), player, false, "WEB", body);
        return message == null ? Outcome.failed("ticket_closed") : Outcome.ok("message_id", message.id());
    }

    // The player closing their own ticket via the panel (creator-checked).
    private Outcome playerClose(Map<String, Object> data) {
        Optional<TicketService> service = context.staffCore().service(TicketService.class);
        if (service.isEmpty()) return Outcome.failed("tickets_module_disabled");
        Sender player = player(data);
        Optional<Ticket> ticket = service.get().find(ShortId.normalize(string(data, "public_id")));
        if (ticket.isEmpty() || !ticket.get().isCreator(player.uniqueId())) {
            return Outcome.failed("unknown_ticket");
        }
        // Closed as the player with the non-staff flag and no reason; a null result means the
        // state does not allow closing.
        Ticket closed = service.get().close(ticket.get(), player, false, "WEB", null);
        return closed == null ? Outcome.failed("invalid_state") : Outcome.ok("status", closed.status().name());
    }

    // The panel vouches for the player's identity (uuid + name); the name is
    // still validated as a Minecraft name.
    private static Sender player(Map<String, Object> data) {
        UUID uuid = UUID.fromString(string(data, "uuid"));
        String name = string(data, "name");
        // Accepts 1 to 16 letters, digits or underscores. Anything else aborts the command as
        // invalid_payload.
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("invalid name");
        return new WebSender(name, uuid);
    }

    private Outcome updateTicket(Map<String, Object> data, String actorName) {
        Optional<TicketService> service = context.staffCore().service(TicketService.class);
        if (service.isEmpty()) return Outcome.failed("tickets_module_disabled");
        Optional<Ticket> ticket = service.get().find(ShortId.normalize(string(data, "public_id")));
        if (ticket.isEmpty()) return Outcome.failed("unknown_ticket");
        Sender handler = new WebSender(actorName);
        // A missing action already fails in string() with invalid_payload, before any handler
        // runs.
        Ticket updated = switch (string(data, "action")) {
            case "claim" -> service.get().claim(ticket.get(), handler);
            case "close" -> service.get().close(ticket.get(), handler, true, "WEB", null);
            case "reopen" -> service.get().reopen(ticket.get(), handler);
            default -> null;
        };
        // This check runs only when updated is null, and separates an unknown action from a known
        // action that the service refused. For example, "archive" gives unsupported_action, while
        // a "claim" that returns null falls through to invalid_state.
        if (updated == null && !data.get("action").toString().matches("claim|close|reopen")) {
            return Outcome.failed("unsupported_action");
        }
        return updated == null ? Outcome.failed("invalid_state") : Outcome.ok("status", updated.status().name());
    }

    // Bounded: at most 500 uuids and 50 nodes are accepted.
    private Outcome checkPermissions(Map<String, Object> data) {
        List<UUID> uuids = new ArrayList<>();
        List<String> nodes = new ArrayList<>();
        Object rawUuids = data.get("uuids");
        Object rawNodes = data.get("nodes");
        // Both keys must hold lists; a missing key fails the same way.
        if (!(rawUuids instanceof List<?> uuidList) || !(rawNodes instanceof List<?> nodeList)) {
            throw new IllegalArgumentException("uuids and nodes must be lists");
        }
        // The size is checked before parsing, so entries after the 500th are skipped unread. A
        // malformed UUID among the first 500 still aborts the command.
        for (Object uuid : uuidList) if (uuids.size() < 500) uuids.add(UUID.fromString(String.valueOf(uuid)));
        for (Object node : nodeList) {
            // Non-string nodes are dropped and do not count toward the limit of 50.
            if (node instanceof String s && nodes.size() < 50) nodes.add(s);
        }
        // Whatever the lookup returns is passed back unchanged under "players".
        return Outcome.ok("players", roleSync.lookup(uuids, nodes));
    }

    private static String string(Map<String, Object> data, String key) {
        Object value = data.get(key);
        // The exception message names the key, which execute copies into the invalid_payload
        // error.
        if (value == null) throw new IllegalArgumentException("missing " + key);
        // Any non-null value is accepted through toString, so a number such as 5 is read as the
        // text "5".
        return value.toString();
    }

    private static String trim(String value, int max) {
        // Cuts to at most max characters and strips no whitespace; shorter values are returned
        // unchanged.
        return value.length() > max ? value.substring(0, max) : value;
    }

    /** Sender standing in for the panel user or a player acting via the panel. */
    private static final class WebSender implements Sender {
        private final String name;
        private final UUID uniqueId;

        /**
         * Used for staff actions, so uniqueId() returns null for these senders.
         */
        private WebSender(String name) {
            this(name, null);
        }

        private WebSender(String name, UUID uniqueId) {
            this.name = name;
            this.uniqueId = uniqueId;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public UUID uniqueId() {
            return uniqueId;
        }

        @Override
        public boolean hasPermission(String permission) {
            return false; // the web sender holds no permissions
        }

        @Override
        public void sendMessage(Component message) {
            // Web commands receive no chat feedback.
        }

        @Override
        public Locale locale() {
            // No locale is available for panel senders.
            return null;
        }
    }
}
