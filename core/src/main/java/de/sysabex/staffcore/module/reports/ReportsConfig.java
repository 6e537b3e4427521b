/*
 * Parses the reports section of the module configuration into an object built once per enable or
 * reload and then only read. from reads each option with a default, clamps numeric ranges and
 * falls back to an empty list when a list fails to deserialize; Reward.from does the same for the
 * nested reward section. Lists and the material map are wrapped unmodifiable, and material and
 * predefined give case-insensitive lookups of GUI materials and configured reasons.
 */
package de.sysabex.staffcore.module.reports;

import de.sysabex.staffcore.libs.configurate.ConfigurationNode;
import de.sysabex.staffcore.libs.configurate.serialize.SerializationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Typed, immutable view over the reports module configuration. */
final class ReportsConfig {

    /** Rewards for reporters whose reports are accepted. */
    static final class Reward {

        final boolean enabled;
        final double money;
        final List<String> commands;
        final int maxPerDay;
        final boolean notify;

        Reward(boolean enabled, double money, List<String> commands, int maxPerDay, boolean notify) {
            this.enabled = enabled;
            this.money = money;
            // Unmodifiable wrapper over the list passed in; from always passes a fresh copy or an
            // empty list.
            this.commands = Collections.unmodifiableList(commands);
            this.maxPerDay = maxPerDay;
            this.notify = notify;
        }

        static Reward from(ConfigurationNode node) {
            List<String> commands;
            try {
                // Copied into a new list; a value that cannot be read as strings leaves the
                // commands empty instead of failing the load.
                commands = new ArrayList<>(node.node("commands").getList(String.class, Collections.emptyList()));
            } catch (SerializationException ex) {
                commands = Collections.emptyList();
            }
            double money = node.node("money").getDouble(0);
            // Money that is NaN or negative becomes 0; max-per-day defaults to 5 and is not
            // clamped.
            return new Reward(
                    node.node("enabled").getBoolean(false),
                    Double.isNaN(money) || money < 0 ? 0 : money,
                    commands,
                    node.node("max-per-day").getInt(5),
                    node.node("notify").getBoolean(true));
        }
    }

    /**
     * Never below 0; with 0 the stored timestamp is already past, so
     * ReportService.cooldownRemaining returns 0 at once.
     */
    final int cooldownSeconds;
    final List<String> reasons;
    final boolean onlyPredefinedReasons;
    final boolean notifyOnJoin;
    final boolean guiEnabled;
    /**
     * Lowercased reason name mapped to material candidates, filled by from.
     */
    final Map<String, String[]> guiMaterials;
    final boolean replayOnReport;
    final Reward reward;
    final boolean chatlogOnReport;
    /**
     * Look-back window in minutes, clamped to 1 through 1440.
     */
    final int chatlogMinutes;
    /**
     * Chat line cap, clamped to 1 through 100.
     */
    final int chatlogLimit;
    final boolean anticheatOnReport;
    /**
     * Look-back window in minutes, clamped to 1 through 10,080.
     */
    final int anticheatMinutes;

    private ReportsConfig(int cooldownSeconds, List<String> reasons, boolean onlyPredefinedReasons,
            boolean notifyOnJoin, boolean guiEnabled, Map<String, String[]> guiMaterials,
            boolean replayOnReport, Reward reward, boolean chatlogOnReport,
            int chatlogMinutes, int chatlogLimit,
            boolean anticheatOnReport, int anticheatMinutes) {
        this.cooldownSeconds = cooldownSeconds;
        this.reasons = Collections.unmodifiableList(reasons);
        this.onlyPredefinedReasons = onlyPredefinedReasons;
        this.notifyOnJoin = notifyOnJoin;
        this.guiEnabled = guiEnabled;
        this.guiMaterials = Collections.unmodifiableMap(guiMaterials);
        this.replayOnReport = replayOnReport;
        this.reward = reward;
        this.chatlogOnReport = chatlogOnReport;
        this.chatlogMinutes = chatlogMinutes;
        this.chatlogLimit = chatlogLimit;
        this.anticheatOnReport = anticheatOnReport;
        this.anticheatMinutes = anticheatMinutes;
    }

    static ReportsConfig from(ConfigurationNode root) {
        List<String> reasons;
        try {
            reasons = root.node("reasons").getList(String.class, Collections.emptyList());
        } catch (SerializationException ex) {
            // A reasons value that cannot be read as strings leaves the list empty, so predefined
            // always returns null.
            reasons = Collections.emptyList();
        }
        Map<String, String[]> materials = new HashMap<>();
        for (Map.Entry<Object, ? extends ConfigurationNode> entry
                : root.node("gui", "materials").childrenMap().entrySet()) {
            // Each child is a comma-separated list; spaces are stripped before splitting, so
            // "STONE, COBBLESTONE" becomes [STONE, COBBLESTONE], and a child without a string
            // value yields [PAPER].
            String[] names = entry.getValue().getString("PAPER")
                    .replace(" ", "")
                    .split(",");
            // Keys are lowercased so material can match reasons regardless of case.
            materials.put(String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT), names);
        }

        // Out-of-range values are clamped rather than rejected: a cooldown of -5 becomes 0 and
        // chatlog minutes of 5000 become 1440.
        return new ReportsConfig(
                Math.max(0, root.node("cooldown-seconds").getInt(60)),
                reasons,
                root.node("only-predefined-reasons").getBoolean(false),
                root.node("notify-on-join").getBoolean(true),
                root.node("gui", "enabled").getBoolean(true),
                materials,
                root.node("replay-on-report").getBoolean(true),
                Reward.from(root.node("reward")),
                root.node("chatlog", "enabled").getBoolean(true),
                Math.max(1, Math.min(1440, root.node("chatlog", "minutes").getInt(15))),
                Math.max(1, Math.min(100, root.node("chatlog", "limit").getInt(30))),
                root.node("anticheat", "enabled").getBoolean(true),
                Math.max(1, Math.min(10_080, root.node("anticheat", "minutes").getInt(60))));
    }

    /** Material candidates for a reason, PAPER if none are configured. */
    String[] material(String reason) {
        // Lowercasing the reason matches the keys stored by from; an unknown reason gets a fresh
        // PAPER array.
        String[] materials = guiMaterials.get(reason.toLowerCase(Locale.ROOT));
        return materials == null ? new String[]{"PAPER"} : materials;
    }

    /** Matches an input to a configured reason, or null. */
    String predefined(String input) {
        // Returns the configured spelling of the first case-insensitive match, so the input spam
        // maps to a reason listed as Spam; an empty list yields null.
        for (String reason : reasons) {
            if (reason.equalsIgnoreCase(input)) {
                return reason;
            }
        }
        return null;
    }
}
