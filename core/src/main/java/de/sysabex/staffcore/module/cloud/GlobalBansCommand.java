/*
 * Handles the globalbans subcommand: no argument or "status" shows the loaded snapshot, "check
 * <player>" looks one player up through context.async, and suggest() completes both forms. It only
 * reads the list, through GlobalBans' snapshot(), find(), findByName(), resolvers() and
 * category().
 */
package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.CommandRegistry;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.module.players.PlayerRecord;
import de.sysabex.staffcore.module.players.PlayerService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/** {@code /staffcore globalbans status|check}: shows the state of the local list and checks
 *  single players against it. */
final class GlobalBansCommand implements StaffCommand {

    private final ModuleContext context;
    private final GlobalBans globalBans;

    GlobalBansCommand(final ModuleContext context, final GlobalBans globalBans) {
        this.context = context;
        this.globalBans = globalBans;
    }

    @Override public String name() {
        return "globalbans";
    }
    @Override public String permission() {
        return "staffcore.command.globalbans";
    }

    @Override
    public void execute(final CommandInvocation invocation) {
        final Sender sender = invocation.sender();
        // The subcommand is lower-cased, so "STATUS" works; "status" with an extra argument falls
        // through to the usage message.
        final String sub = invocation.argCount() == 0 ? "status" : invocation.arg(0).toLowerCase(Locale.ROOT);
        if (sub.equals("status") && invocation.argCount() <= 1) {
            status(sender);
        } else if (sub.equals("check") && invocation.argCount() == 2) {
            final String target = invocation.arg(1);
            context.async(sender, () -> check(sender, target));
        } else {
            context.coreMessages().send(sender, "general.usage", Placeholder.unparsed("usage",
                    "/staffcore globalbans [status|check <player>]"));
        }
    }

    private void status(final Sender sender) {
        final GlobalBans.Snapshot snapshot = globalBans.snapshot();
        if (snapshot == null) {
            context.messages().send(sender, "global-bans.status.empty");
            return;
        }
        final long now = System.currentTimeMillis();
        // Counts only active entries, since the snapshot may still hold entries that expired after
        // the last sync.
        final long active = snapshot.entries.values().stream().filter(entry -> entry.active(now)).count();
        Component modes = Component.empty();
        boolean first = true;
        // Modes are listed in settings order, joined by ", "; categories without a setting default
        // to NOTIFY but are not shown.
        for (final Map.Entry<String, GlobalBans.Mode> setting : snapshot.settings.entrySet()) {
            if (!first) modes = modes.append(Component.text(", "));
            first = false;
            modes = modes.append(context.messages().render(sender, "global-bans.mode-entry",
                    Placeholder.component("category", globalBans.category(
                            setting.getKey(), context.messages().locale(sender))),
                    Placeholder.component("mode", context.messages().render(sender,
                            "global-bans.mode." + setting.getValue().name().toLowerCase(Locale.ROOT)))));
        }
        final String error = globalBans.lastError();
        context.messages().send(sender, "global-bans.status.loaded",
                Placeholder.unparsed("version", String.valueOf(snapshot.version)),
                Placeholder.unparsed("count", String.valueOf(active)),
                Placeholder.unparsed("synced", snapshot.syncedAt == 0 ? "-"
                        : context.timeFormat().format(snapshot.syncedAt)),
                Placeholder.unparsed("error", error == null ? "-" : error),
                Placeholder.component("modes", modes));
    }

    private void check(final Sender sender, final String target) {
        // A name resolves via online players first, then via known players. The snapshot
        // is searched by name only when the argument is not a UUID.
        GlobalBans.Entry entry = null;
        // Only an exact 36-character UUID string counts as a UUID; anything else is looked up as a
        // name.
        UUID uuid = parseUuid(target);
        String name = target;
        if (uuid == null) {
            final PlatformPlayer online = context.platform().player(target);
            if (online != null) {
                uuid = online.uniqueId();
                name = online.name();
            } else {
                final Optional<PlayerService> players = context.staffCore().service(PlayerService.class);
                final Optional<PlayerRecord> record = players.isPresent() ? players.get().findByName(target) : Optional.empty();
                if (record.isPresent()) {
                    uuid = record.get().uniqueId();
                    name = record.get().name();
                }
            }
        }
        if (uuid != null) entry = globalBans.find(uuid);
        // The name search also runs when a name resolved to an unlisted UUID, so an entry stored
        // under a different UUID with the same name is still found.
        if (entry == null && parseUuid(target) == null) entry = globalBans.findByName(target);
        if (entry == null) {
            // Shows the resolved player name if a player was found, otherwise the argument as
            // typed.
            context.messages().send(sender, "global-bans.check.not-listed", Placeholder.unparsed("player", name));
            return;
        }
        final GlobalBans.Snapshot snapshot = globalBans.snapshot();
        // Uses the same NOTIFY fallback as GlobalBans.onLogin, so the shown mode matches what a
        // login would get.
        final GlobalBans.Mode mode = snapshot == null ? GlobalBans.Mode.NOTIFY : snapshot.mode(entry.category);
        final TagResolver[] base = globalBans.resolvers(entry, context.messages().locale(sender));
        // Copies the five base placeholders and adds mode and uuid after them.
        final TagResolver[] resolvers = Arrays.copyOf(base, base.length + 2);
        resolvers[base.length] = Placeholder.component("mode", context.messages().render(sender,
                "global-bans.mode." + mode.name().toLowerCase(Locale.ROOT)));
        resolvers[base.length + 1] = Placeholder.unparsed("uuid", entry.uuid.toString());
        context.messages().send(sender, "global-bans.check.listed", resolvers);
    }

    private static UUID parseUuid(final String value) {
        // The length check keeps shorter strings that UUID.fromString might still accept from
        // being treated as UUIDs.
        if (value.length() != 36) return null;
        try {
            return UUID.fromString(value);
        } catch (final IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public List<String> suggest(final CommandInvocation invocation) {
        // Completes the subcommand while it is being typed, and player names for the argument
        // after "check".
        if (invocation.argCount() <= 1) {
            return CommandRegistry.filter(Arrays.asList("status", "check"),
                    invocation.argCount() == 0 ? "" : invocation.arg(0));
        }
        if (invocation.argCount() == 2 && invocation.arg(0).equalsIgnoreCase("check")) {
            return context.playerSuggestions(invocation.sender(), invocation.arg(1));
        }
        return Collections.emptyList();
    }
}
