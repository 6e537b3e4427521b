/*
 * Handles the commands that lift an active ban, IP ban or mute, with one instance per type.
 * execute reads the target and the optional reason, then inside context.async finds the active
 * punishment by public #ID, by raw IP (IP bans only) or through the player lookup, and hands it to
 * PunishmentService.revoke. suggest offers player names for the first argument only.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.command.CommandInvocation;
import de.sysabex.staffcore.core.command.StaffCommand;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.core.util.ShortId;
import de.sysabex.staffcore.module.players.PlayerLookup;
import de.sysabex.staffcore.module.players.PlayerRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/** {@code /unban}, {@code /unbanip} and {@code /unmute}. */
final class RevokeCommand implements StaffCommand {

    private final ModuleContext context;
    private final PunishmentService service;
    private final PlayerLookup lookup;
    private final PunishmentType type;
    private final String name;

    RevokeCommand(ModuleContext context, PunishmentService service, PlayerLookup lookup, PunishmentType type, String name) {
        this.context = context;
        this.service = service;
        this.lookup = lookup;
        this.type = type;
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String permission() {
        // Derived from the name, so unbanip requires staffcore.unbanip.
        return "staffcore." + name;
    }

    @Override
    public void execute(CommandInvocation invocation) {
        Sender sender = invocation.sender();
        if (invocation.argCount() == 0) {
            context.coreMessages().send(sender, "general.usage", Placeholder.unparsed("usage",
                    "/" + name + " <" + (type == PunishmentType.IPBAN ? "player|ip" : "player") + "|#ID> [reason]"));
            return;
        }
        String target = invocation.arg(0);
        // Everything after the target is the reason: "/unmute Steve appeal accepted" gives the
        // target "Steve" and the reason "appeal accepted", and with no reason "-" is passed.
        String reason = invocation.argCount() > 1
                ? String.join(" ", Arrays.copyOfRange(invocation.args(), 1, invocation.argCount()))
                : "-";
        context.async(sender, () -> {
            // One timestamp is used for every activity check in this run.
            long now = System.currentTimeMillis();
            Punishment punishment = null;
            if (target.startsWith("#")) {
                punishment = service.repository().findByPublicId(ShortId.normalize(target));
                // An ID lookup ends with revoke.id-not-found when no punishment has that ID, its
                // type does not match this command, or it is no longer active at now.
                if (punishment == null || !matches(punishment.type()) || !punishment.isActive(now)) {
                    context.messages().send(sender, "revoke.id-not-found",
                            Placeholder.unparsed("id", ShortId.normalize(target)));
                    return;
                }
            } else if (type == PunishmentType.IPBAN && PunishCommand.IP.matcher(target).matches()) {
                // unban by IP directly
                punishment = service.repository().findActiveIpBan(target, now);
            } else {
                // An empty result ends the task without any message from this command.
                Optional<PlayerRecord> player = lookup.resolve(sender, target);
                if (!player.isPresent()) {
                    return;
                }
                if (type == PunishmentType.IPBAN) {
                    // With a player name, /unbanip searches the player's last known IP; when no IP
                    // is on record the punishment stays null and the none message is sent.
                    if (player.get().lastIp() != null) {
                        punishment = service.repository().findActiveIpBan(player.get().lastIp(), now);
                    }
                } else {
                    punishment = service.repository().findActive(type, player.get().uniqueId(), now);
                }
            }
            if (punishment == null) {
                // The message key is revoke.none. followed by the type's key, with the raw target
                // as the player placeholder.
                context.messages().send(sender, "revoke.none." + type.key(),
                        Placeholder.unparsed("player", target));
                return;
            }
            Punishment revoked = service.revoke(punishment, Actor.of(sender), reason);
            // A player sender without staffcore.notify.punishments gets the revoke notice
            // directly; a null result from revoke sends nothing here.
            if (revoked != null && sender.isPlayer() && !sender.hasPermission("staffcore.notify.punishments")) {
                context.messages().send(sender, "notify.revoke", service.resolvers(revoked, sender));
            }
        });
    }

    private boolean matches(PunishmentType found) {
        // /unban also accepts the ID of an IP ban, but /unbanip and /unmute accept only their own
        // type.
        return found == type || (type == PunishmentType.BAN && found == PunishmentType.IPBAN);
    }

    @Override
    public List<String> suggest(CommandInvocation invocation) {
        // With no arguments the prefix is empty; past the first argument there are no suggestions.
        return invocation.argCount() <= 1
                ? context.playerSuggestions(invocation.sender(), invocation.argCount() == 0 ? "" : invocation.arg(0))
                : Collections.emptyList();
    }
}
