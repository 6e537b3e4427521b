/*
 * Reads the tickets settings from a configuration node into final fields, using defaults when
 * values are missing and clamping the numbers into fixed ranges; TicketService gets a new instance
 * on each reload.
 */
package de.sysabex.staffcore.module.tickets;

import de.sysabex.staffcore.libs.configurate.ConfigurationNode;
import de.sysabex.staffcore.libs.configurate.serialize.SerializationException;

import java.util.Collections;
import java.util.List;

/**
 * Settings of the tickets module, read once per reload and immutable afterwards.
 */
final class TicketsConfig {

    final List<String> categories;
    final int maxOpenTickets;
    final int cooldownSeconds;
    final int maxMessageLength;
    final boolean notifyOnJoin;

    private TicketsConfig(List<String> categories, int maxOpenTickets, int cooldownSeconds,
            int maxMessageLength, boolean notifyOnJoin) {
        // Wrapped so the list cannot be changed through this object.
        this.categories = Collections.unmodifiableList(categories);
        this.maxOpenTickets = maxOpenTickets;
        this.cooldownSeconds = cooldownSeconds;
        this.maxMessageLength = maxMessageLength;
        this.notifyOnJoin = notifyOnJoin;
    }

    static TicketsConfig from(ConfigurationNode root) {
        List<String> categories;
        try {
            categories = root.node("categories").getList(String.class, Collections.emptyList());
        } catch (SerializationException ex) {
            // An unreadable categories list is treated the same as an empty one.
            categories = Collections.emptyList();
        }
        if (categories.isEmpty()) {
            // An empty list falls back to the single category "General".
            categories = Collections.singletonList("General");
        }
        // Open tickets: at least 1 (default 3). Cooldown: at least 0 (default 60). Message length:
        // kept between 20 and 2000 (default 500), so 5000 becomes 2000 and 5 becomes 20.
        return new TicketsConfig(categories,
                Math.max(1, root.node("max-open-tickets").getInt(3)),
                Math.max(0, root.node("cooldown-seconds").getInt(60)),
                Math.max(20, Math.min(2000, root.node("max-message-length").getInt(500))),
                root.node("notify-on-join").getBoolean(true));
    }

    /** Case-insensitive lookup, {@code null} if the category is unknown. */
    String category(String input) {
        for (String category : categories) {
            // Returns the configured spelling, so input "general" gives "General".
            if (category.equalsIgnoreCase(input)) return category;
        }
        return null;
    }
}
