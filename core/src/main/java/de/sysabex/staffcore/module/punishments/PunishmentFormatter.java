/*
 * Builds the MiniMessage tag resolvers that put one punishment's fields into a message, in the
 * receiver's locale, plus the translated type name. Dates go through the TimeFormat that the
 * provider returns each time one is formatted, so no format is kept here. Durations go through
 * DurationParser, and permanent or fixed states go through translated message keys.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.i18n.Messages;
import de.sysabex.staffcore.core.util.DurationParser;
import de.sysabex.staffcore.core.util.TimeFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * Formats punishments into message placeholders.
 */
final class PunishmentFormatter {

    /**
     * Called once for each date formatted, so the formatter always uses the TimeFormat the
     * provider returns at that moment.
     */
    interface TimeFormatProvider {
        TimeFormat get();
    }

    private final Messages messages;
    private final TimeFormatProvider time;

    PunishmentFormatter(Messages messages, TimeFormatProvider time) {
        this.messages = messages;
        this.time = time;
    }

    /** Resolvers describing a punishment, shared by every message that shows one. */
    TagResolver[] resolvers(Punishment p, Locale locale, TagResolver... extra) {
        // The clock is read once, so "remaining" and "state" are both measured against the same
        // instant.
        long now = System.currentTimeMillis();
        List<TagResolver> out = new ArrayList<>();
        out.add(Placeholder.unparsed("id", p.publicId()));
        out.add(Placeholder.component("type", type(p.type(), locale)));
        // Targets known only by IP show their IP, and "?" is shown when neither a name nor an IP
        // is known.
        out.add(Placeholder.unparsed("player", p.targetName() != null ? p.targetName()
                : p.targetIp() != null ? p.targetIp() : "?"));
        out.add(Placeholder.unparsed("ip", p.targetIp() == null ? "-" : p.targetIp()));
        out.add(Placeholder.unparsed("actor", p.actorName()));
        out.add(Placeholder.unparsed("reason", p.reason()));
        out.add(Placeholder.unparsed("server", p.server()));
        out.add(Placeholder.unparsed("date", time.get().format(p.createdAt())));
        // The duration is the whole span, not what is left: created at 1,000 and expiring at
        // 3,601,000 gives 3,600,000 ms to format. Permanent punishments skip the subtraction and
        // show the translated "time.permanent".
        out.add(Placeholder.component("duration", p.isPermanent()
                ? messages.render(locale, "time.permanent")
                : Component.text(DurationParser.format(p.expiresAt() - p.createdAt()))));
        out.add(Placeholder.component("remaining", p.isPermanent()
                ? messages.render(locale, "time.permanent")
                : Component.text(DurationParser.format(p.remaining(now)))));
        out.add(Placeholder.component("expires", p.isPermanent()
                ? messages.render(locale, "time.never")
                : Component.text(time.get().format(p.expiresAt()))));
        out.add(Placeholder.unparsed("revoked_by", p.revokedByName() == null ? "-" : p.revokedByName()));
        out.add(Placeholder.unparsed("revoke_reason", p.revokeReason() == null ? "-" : p.revokeReason()));
        out.add(Placeholder.component("state", state(p, now, locale)));
        // Resolvers the caller passes in are added after the standard set.
        out.addAll(Arrays.asList(extra));
        return out.toArray(new TagResolver[0]);
    }

    /** Translated punishment type name. */
    Component type(PunishmentType type, Locale locale) {
        // Builds the key from the lower-case type key, so MUTE renders "type.mute".
        return messages.render(locale, "type." + type.key());
    }

    /**
     * A revoked punishment reports "revoked" even when it has also expired. Non-lasting types,
     * warn and kick, get an empty component because they have no active or expired state.
     */
    private Component state(Punishment p, long now, Locale locale) {
        if (p.isRevoked()) return messages.render(locale, "state.revoked");
        if (!p.type().isLasting()) return Component.empty();
        return messages.render(locale, p.isExpired(now) ? "state.expired" : "state.active");
    }

    /** Lower-case name of the type. */
    static String lowerKey(PunishmentType type) {
        // Uses Locale.ROOT so the result does not depend on the default locale's case rules, for
        // example the Turkish dotless i.
        return type.name().toLowerCase(Locale.ROOT);
    }
}
