package de.sysabex.staffcore.module.punishments;

import java.util.Locale;

/** Type of a punishment. The name is stored in the database and used in messages. */
public enum PunishmentType {
    /** Lasting punishment. */
    BAN(true),
    /** Like ban, matches the joining IP. */
    IPBAN(true),
    /** Lasting punishment. */
    MUTE(true),
    /** Stays in the history, triggers escalation rules. */
    WARN(false),
    /** Instant punishment — only recorded, the kick carries the reason. */
    KICK(false);

    /**
     * True only for BAN, IPBAN and MUTE.
     */
    private final boolean lasting;

    PunishmentType(boolean lasting) {
        this.lasting = lasting;
    }

    /** Lasting punishments stay active until they expire or are revoked. */
    public boolean isLasting() {
        return lasting;
    }

    /** Translation key part, e.g. "ban" for {@code type.ban}. */
    public String key() {
        // Locale.ROOT keeps case mapping independent of the default locale.
        return name().toLowerCase(Locale.ROOT);
    }

    public static PunishmentType parse(String value) {
        // Trims and ignores case. Unknown names throw IllegalArgumentException, and renaming a
        // constant breaks stored rows.
        return PunishmentType.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
