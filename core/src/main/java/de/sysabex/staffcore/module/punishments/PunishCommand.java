/*
 * Handles every punishment command; each instance is bound to one PunishmentType, a name and
 * aliases, and its permission is staffcore. plus the type key. execute parses on the calling
 * thread: it strips the -s flag, takes the first token as target, then reads an optional duration
 * and a reason that may be a template ID. It then checks template permissions and, for a permanent
 * duration-based punishment, the .permanent permission. run then resolves the target
 * asynchronously, refuses self-punishment, calls the service's punish and maps the returned status
 * to a message.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.DurationParser;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * One command class for all punishment types; the punishment type and alias set determine the behavior.
 * Arguments after the target are parsed flexibly: an optional duration token, the rest as reason, "-s" anywhere as
 * silent flag. A reason ID is allowed case-insensitively (resolved to its text + duration).
 */
final class PunishCommand implements StaffCommand {

    /** IPv4 or (naive) IPv6 notation. */
    static final Pattern IP =
            Pattern.compile("^(\\d{1,3}\\.){3}\\d{1,3}$|^[0-9a-fA-F:]+:[0-9a-fA-F:.]*$");

    private static final List<String> DURATION_EXAMPLES =
            Arrays.asList("1h", "12h", "1d", "7d", "30d", "perma");

    private final ModuleContext context;
    private final PunishmentService service;
    private final PlayerLookup lookup;
    private final PunishmentType type;
    private final String name;
    private final List<String> aliases;

    PunishCommand(ModuleContext context, PunishmentService service, PlayerLookup lookup,
                  PunishmentType type, String name, String... aliases) {
        this.context = context;
        this.service = service;
        this.lookup = lookup;
        this.type = type;
        this.name = name;
        this.aliases = Arrays.asList(aliases);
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
        return "staffcore." + type.key();
    }

    /**
     * Only BAN, MUTE and IPBAN read a duration token; for the other types a duration-like word
     * becomes part of the reason.
     */
    private boolean takesDuration() {
        return type == PunishmentType.BAN || type == PunishmentType.MUTE || type == PunishmentType.IPBAN;
    }

    private String usage() {
        return "/" + name + (type == PunishmentType.IPBAN ? " <player|ip>" : " <player>")
                + (takesDuration() ? " [duration]" : "") + " [reason] [-s]";
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        PunishmentsConfig config = service.config();

        List<String> remaining = new ArrayList<>(Arrays.asList(invocation.args()));
        // List.remove drops only the first exact -s, so a second one stays in the reason text.
        boolean silent = remaining.remove("-s");
        if (remaining.isEmpty()) {
            context.coreMessages().send(sender, "general.usage", Placeholder.unparsed("usage", usage()));
            return;
        }
        // The flag is removed before this, so -s may also come before the target.
        String targetArg = remaining.remove(0);

        // Optional duration token (duration-based types only) — an unknown word is interpreted as the reason.
        Long durationOverride = null;
        boolean durationGiven = false;
        // A token naming a template for this type is never read as a duration, even if
        // DurationParser would accept it.
        if (takesDuration() && !remaining.isEmpty()
                && template(remaining.get(0)) == null && DurationParser.isValid(remaining.get(0))) {
            long parsed = DurationParser.parseMillis(remaining.remove(0));
            durationOverride = parsed == -1 ? null : parsed; // -1 = explicitly permanent
            durationGiven = true;
        }

        // Reason: a single ID token (case-insensitive) resolves to the template, otherwise free text or the default.
        ReasonTemplate template = remaining.size() == 1 ? template(remaining.get(0)) : null;
        // Only a reason of exactly one token is matched against templates; with more words, say
        // spam again, the joined text is the reason and template stays null.
        String reason = template != null ? template.text()
                : remaining.isEmpty() ? config.defaultReason : String.join(" ", remaining);
        // With only predefined reasons enabled, both free text and the default reason are
        // rejected, and the sender sees the template IDs for this type.
        if (config.onlyPredefinedReasons && template == null) {
            context.messages().send(sender, "reason.unknown", Placeholder.unparsed("reasons", String.join(", ", reasonIds())));
            return;
        }
        // A template's own permission takes precedence; otherwise, when per-reason permissions are
        // on, staffcore.reason.<id> is required.
        if (template != null && (template.permission() != null || config.reasonPermissions)) {
            String requiredPermission = template.permission() != null
                    ? template.permission() : "staffcore.reason." + template.id();
            if (!sender.hasPermission(requiredPermission)) {
                context.coreMessages().send(sender, "general.no-permission");
                return;
            }
        }

        // Template duration applies when no explicit duration was given; permanent templates stay permanent.
        Long duration = durationGiven ? durationOverride
                : template == null ? null : template.isPermanent() ? null : template.durationMillis();

        // Null means permanent. That covers no duration token with no template, a permanent
        // template and an explicit permanent token (-1), and each needs the type permission plus
        // .permanent.
        if (takesDuration() && duration == null && !sender.hasPermission(permission() + ".permanent")) {
            context.messages().send(sender, "permanent-denied");
            return;
        }

        final Long effectiveDuration = duration;
        final String reasonId = template == null ? null : template.id();
        context.async(sender, () -> run(sender, targetArg, reason, reasonId, effectiveDuration, silent));
    }

    private void run(Sender sender, String targetArg, String reason, String reasonId, Long duration, boolean silent) {
        UUID uniqueId = null;
        String name = null;
        String ip = null;

        // Only IP bans accept a literal address; for other types an IP-shaped argument goes
        // through the player lookup.
        if (type == PunishmentType.IPBAN && IP.matcher(targetArg).matches()) {
            ip = targetArg; // literal IP — no player profile
        } else {
            Optional<PlayerRecord> resolved = lookup.resolve(sender, targetArg);
            if (resolved.isEmpty()) {
                return;
            }
            uniqueId = resolved.get().uniqueId();
            name = resolved.get().name();
            // For player targets the last known IP is passed to the service for every type; an IP
            // ban on a player with no recorded IP stops here.
            ip = resolved.get().lastIp();
            if (type == PunishmentType.IPBAN && ip == null) {
                context.messages().send(sender, "no-ip", Placeholder.unparsed("player", name));
                return;
            }
        }

        // Literal IP targets have no UUID, so this self check does not apply to them.
        if (uniqueId != null && uniqueId.equals(sender.uniqueId())) {
            context.messages().send(sender, "self");
            return;
        }

        // The actor is built here on the async task, so its bypass flag reflects the sender's
        // permissions at this moment.
        PunishmentService.Result result = service.punish(type, uniqueId, name, ip, reason, reasonId, duration,
                Actor.of(sender), silent);
        // For literal IP bans the name is null, so messages show the address instead.
        String shownName = name != null ? name : ip;
        switch (result.status()) {
            case CREATED -> {
                // Only a player sender without staffcore.notify.punishments gets a confirmation
                // here; console senders and players holding that permission get none from this
                // method.
                if (sender.isPlayer() && !sender.hasPermission("staffcore.notify.punishments")) {
                    context.messages().send(sender, "notify." + type.key(), service.resolvers(result.punishment(), sender));
                }
            }
            case PROTECTED -> context.messages().send(sender, "protected", Placeholder.unparsed("player", shownName));
            case ALREADY_ACTIVE -> context.messages().send(sender, "already." + type.key(),
                    service.resolvers(result.punishment(), sender));
            case NOT_ONLINE -> context.messages().send(sender, "not-online", Placeholder.unparsed("player", shownName));
            default -> {
            }
        }
    }

    /** Reason template for this type by ID (case-insensitive), or {@code null}. */
    private ReasonTemplate template(String id) {
        // Keys are looked up lower-cased, so HACKING and hacking find the same entry; a template
        // that does not apply to this type counts as absent.
        ReasonTemplate template = service.config().reasons.get(id.toLowerCase(Locale.ROOT));
        return template != null && template.appliesTo(type) ? template : null;
    }

    private List<String> reasonIds() {
        List<String> ids = new ArrayList<>();
        for (ReasonTemplate template : service.config().reasonsFor(type)) {
            ids.add(template.id());
        }
        return ids;
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // The last argument is treated as the partial text being completed.
        int argIndex = invocation.argCount();
        String current = argIndex == 0 ? "" : invocation.arg(argIndex - 1);
        if (argIndex <= 1) {
            return context.playerSuggestions(invocation.sender(), current);
        }
        List<String> candidates = new ArrayList<>(reasonIds());
        if (argIndex == 2 && takesDuration()) {
            candidates.addAll(0, DURATION_EXAMPLES);
        }
        candidates.add("-s");
        // Reason IDs and -s are offered for the second and third arguments, with duration examples
        // first in the second; later arguments get nothing.
        return argIndex <= 3 ? CommandRegistry.filter(candidates, current) : Collections.emptyList();
    }
}
