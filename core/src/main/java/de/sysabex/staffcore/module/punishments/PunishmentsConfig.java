/*
 * Turns the punishments configuration tree into one object of final fields, which
 * PunishmentsModule builds on enable and again on reload. from() reads the reason templates, the
 * warn escalation ladder keyed by warn count, the warn expiry and the replay-on type set, then the
 * plain flags with their defaults. A bad reason, escalation entry or replay-on type is logged
 * through the given logger and skipped, so one mistake does not abort the rest of the load.
 * EscalationStep.parse turns each ladder string into a type, an optional duration and a reason,
 * and reasonsFor filters the templates by type.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.util.DurationParser;
import de.sysabex.staffcore.libs.configurate.ConfigurationNode;
import de.sysabex.staffcore.libs.configurate.serialize.SerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Typed view over {@code punishments.yml}: reason templates and the warn
 * escalation ladder.
 */
final class PunishmentsConfig {

    /** One step of the warn escalation ladder. */
    static final class EscalationStep {
        final PunishmentType type;
        /**
         * Null means no duration: none was given, the type is kick, or the duration parsed to -1.
         */
        final Long durationMillis;
        final String reason;

        private EscalationStep(PunishmentType type, Long durationMillis, String reason) {
            this.type = type;
            this.durationMillis = durationMillis;
            this.reason = reason;
        }

        /** Parses {@code <type> [duration] [reason]}; only ban, mute and kick are allowed. */
        static EscalationStep parse(String value) {
            // Splits on runs of spaces into at most three parts, so the reason keeps its inner
            // spaces: "mute 2h repeated spam" gives ["mute", "2h", "repeated spam"].
            String[] parts = value.trim().split(" +", 3);
            PunishmentType type = PunishmentType.parse(parts[0]);
            // WARN and IPBAN are refused with an IllegalArgumentException, which from() catches,
            // so that step is logged and dropped.
            if (type == PunishmentType.WARN || type == PunishmentType.IPBAN) {
                throw new IllegalArgumentException("escalation supports ban, mute and kick");
            }
            Long duration = null;
            String reason = "";
            if (parts.length > 1) {
                if (type == PunishmentType.KICK || !DurationParser.isValid(parts[1])) {
                    // Kick or no valid duration - the whole rest is the reason.
                    reason = value.trim().substring(parts[0].length()).trim();
                } else {
                    long millis = DurationParser.parseMillis(parts[1]);
                    // A parse result of -1 is stored as null, the same as giving no duration; the
                    // reason is the third part or empty.
                    duration = millis == -1 ? null : millis;
                    reason = parts.length > 2 ? parts[2] : "";
                }
            }
            return new EscalationStep(type, duration, reason);
        }
    }

    final boolean broadcast;
    final String defaultReason;
    final boolean reasonPermissions;
    final boolean onlyPredefinedReasons;
    /** Warn lifetime in ms, or {@code null} for warnings that never expire. */
    final Long warnExpiryMillis;
    /** Mute cache lifetime in seconds. */
    final int muteCacheSeconds;
    /**
     * Keyed by the lower-cased id in the order the reasons appear, and wrapped read-only in the
     * constructor.
     */
    final Map<String, ReasonTemplate> reasons;
    /** Warn count to escalation step. */
    final TreeMap<Integer, EscalationStep> escalation;
    /** Punishment types to replay; defaults to ban, IP ban and kick. */
    final Set<PunishmentType> replayOn;

    private PunishmentsConfig(boolean broadcast, String defaultReason, boolean reasonPermissions,
            boolean onlyPredefinedReasons, Long warnExpiryMillis, int muteCacheSeconds,
            Map<String, ReasonTemplate> reasons, TreeMap<Integer, EscalationStep> escalation,
            Set<PunishmentType> replayOn) {
        this.broadcast = broadcast;
        this.defaultReason = defaultReason;
        this.reasonPermissions = reasonPermissions;
        this.onlyPredefinedReasons = onlyPredefinedReasons;
        this.warnExpiryMillis = warnExpiryMillis;
        this.muteCacheSeconds = muteCacheSeconds;
        this.reasons = Collections.unmodifiableMap(reasons);
        // Stored as given, so walking it in key order goes from the lowest warn count to the
        // highest.
        this.escalation = escalation;
        this.replayOn = Collections.unmodifiableSet(replayOn);
    }

    static PunishmentsConfig from(ConfigurationNode root, PluginLogger logger) {
        Map<String, ReasonTemplate> reasons = new LinkedHashMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : root.node("reasons").childrenMap().entrySet()) {
            // Ids are lower-cased with Locale.ROOT so matching does not depend on the server
            // locale; two keys that differ only in case become one entry, where the later settings
            // replace the earlier ones but keep the earlier position in the LinkedHashMap.
            String id = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT);
            ConfigurationNode node = entry.getValue();
            try {
                Set<PunishmentType> types = EnumSet.noneOf(PunishmentType.class);
                // A missing or empty types list leaves the set empty, which ReasonTemplate widens
                // to every type.
                for (String type : node.node("types").getList(String.class, Collections.emptyList())) {
                    types.add(PunishmentType.parse(type));
                }
                String duration = node.node("duration").getString("");
                Long durationMillis = null;
                boolean permanent = false;
                // An empty duration means no preset (null and not permanent); a parse result of -1
                // marks the reason permanent with a null duration.
                if (!duration.isEmpty()) {
                    long millis = DurationParser.parseMillis(duration);
                    permanent = millis == -1;
                    durationMillis = permanent ? null : millis;
                }
                // An empty permission is stored as null, and the text falls back to the id, so a
                // reason with no text still shows its id.
                String permission = node.node("permission").getString("");
                reasons.put(id, new ReasonTemplate(id, node.node("text").getString(id), types,
                        durationMillis, permanent, permission.isEmpty() ? null : permission));
            } catch (IllegalArgumentException | SerializationException e) {
                // Covers a failed list read and any IllegalArgumentException while building the
                // reason; only this reason is skipped.
                logger.warn("Invalid reason '" + id + "' in punishments.yml: " + e.getMessage());
            }
        }

        TreeMap<Integer, EscalationStep> escalation = new TreeMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry : root.node("warns", "escalation").childrenMap().entrySet()) {
            try {
                // Keys must be integers; Integer.parseInt throws NumberFormatException, which is
                // an IllegalArgumentException, so a key like "three" is logged and skipped just
                // like a bad step string.
                escalation.put(Integer.parseInt(String.valueOf(entry.getKey())),
                        EscalationStep.parse(entry.getValue().getString("")));
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid warn escalation '" + entry.getKey() + "': " + e.getMessage());
            }
        }

        String expiry = root.node("warns", "expire-after").getString("");
        Long warnExpiryMillis = null;
        // An empty or missing expire-after leaves warnings without an expiry, and so does a parsed
        // value of -1.
        if (!expiry.isEmpty()) {
            long millis = DurationParser.parseMillis(expiry);
            warnExpiryMillis = millis == -1 ? null : millis;
        }

        // Default when unset: ban, IP ban and kick.
        Set<PunishmentType> replayOn = EnumSet.noneOf(PunishmentType.class);
        ConfigurationNode replayNode = root.node("replay-on");
        // virtual() is true when the key is absent, so only a missing replay-on gets the default;
        // an explicit empty list replays nothing.
        if (replayNode.virtual()) {
            replayOn.addAll(EnumSet.of(PunishmentType.BAN, PunishmentType.IPBAN, PunishmentType.KICK));
        } else {
            try {
                for (String type : replayNode.getList(String.class, Collections.emptyList())) {
                    // Each name is parsed on its own, so a bad name drops only itself.
                    try {
                        replayOn.add(PunishmentType.parse(type));
                    } catch (IllegalArgumentException e) {
                        logger.warn("Invalid punishment type '" + type + "' in replay-on (punishments.yml)");
                    }
                }
            } catch (SerializationException e) {
                // If the value cannot be read as a list, the set stays empty.
                logger.warn("Invalid replay-on in punishments.yml: " + e.getMessage());
            }
        }

        // The flags default to false, the default reason to "No reason given", and the mute cache
        // to 15 seconds, with negative values clamped to 0.
        return new PunishmentsConfig(
                root.node("broadcast").getBoolean(false),
                root.node("default-reason").getString("No reason given"),
                root.node("reason-permissions").getBoolean(false),
                root.node("only-predefined-reasons").getBoolean(false),
                warnExpiryMillis,
                Math.max(0, root.node("mute-cache-seconds").getInt(15)),
                reasons,
                escalation,
                replayOn
        );
    }

    /** Reason templates valid for {@code type}, in configured order. */
    List<ReasonTemplate> reasonsFor(PunishmentType type) {
        // Builds a new list on each call; an empty list means that no template applies to the
        // type.
        List<ReasonTemplate> result = new ArrayList<>();
        for (ReasonTemplate reason : reasons.values()) {
            if (reason.appliesTo(type)) {
                result.add(reason);
            }
        }
        return result;
    }
}
