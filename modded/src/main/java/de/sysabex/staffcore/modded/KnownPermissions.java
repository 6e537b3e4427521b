/*
 * Holds the fixed list of StaffCore permission node names for modded platforms, where the code has
 * no registry to query them from. The list has 53 entries in declaration order, with no
 * duplicates. It cannot be changed at runtime, and the class cannot be instantiated. Every entry
 * starts with "staffcore." so the Fabric permissionId mapping puts each one in the "staffcore"
 * namespace, for example "staffcore.report.bypass-cooldown" becomes
 * "staffcore:report.bypass-cooldown".
 */
package de.sysabex.staffcore.modded;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The permission nodes known to StaffCore on modded platforms, which offer no
 * way to enumerate registered permissions.
 */
public final class KnownPermissions {

    /**
     * Wrapped as unmodifiable, so add, remove or set on ALL throws UnsupportedOperationException;
     * a new node has to be added to this literal.
     */
    public static final List<String> ALL = Collections.unmodifiableList(Arrays.asList(
            "staffcore.command",
            "staffcore.command.help",
            "staffcore.command.version",
            "staffcore.command.modules",
            "staffcore.command.reload",
            "staffcore.command.cloud",
            "staffcore.command.globalbans",
            "staffcore.command.update",
            "staffcore.ban",
            "staffcore.ban.permanent",
            "staffcore.ipban",
            "staffcore.ipban.permanent",
            "staffcore.mute",
            "staffcore.mute.permanent",
            "staffcore.warn",
            "staffcore.kick",
            "staffcore.unban",
            "staffcore.unbanip",
            "staffcore.unmute",
            "staffcore.warns",
            "staffcore.history",
            "staffcore.history.clear",
            "staffcore.banlist",
            "staffcore.check",
            "staffcore.check.ip",
            "staffcore.checkalts",
            "staffcore.notify.punishments",
            "staffcore.protect",
            "staffcore.protected",
            "staffcore.protection.bypass",
            "staffcore.report",
            "staffcore.report.bypass-cooldown",
            "staffcore.reports",
            "staffcore.notify.reports",
            "staffcore.ticket",
            "staffcore.ticket.bypass-limit",
            "staffcore.tickets",
            "staffcore.notify.tickets",
            "staffcore.staffchat",
            "staffcore.staffchat.admin",
            "staffcore.livechat",
            "staffcore.weblink",
            "staffcore.import",
            "staffcore.db",
            "staffcore.globalbans.bypass",
            "staffcore.globalbans.notify",
            "staffcore.maintenance",
            "staffcore.maintenance.bypass",
            "staffcore.chatlog",
            "staffcore.chat.bypass",
            "staffcore.notify.chat",
            "staffcore.acflags",
            "staffcore.notify.anticheat"));

    /**
     * Private and empty so the class only serves as a holder for ALL.
     */
    private KnownPermissions() {
    }
}
