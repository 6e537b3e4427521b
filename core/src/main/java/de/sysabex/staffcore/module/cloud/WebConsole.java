package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.libs.configurate.ConfigurationNode;
import de.sysabex.staffcore.libs.configurate.serialize.SerializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Execution gate of the web console.
 *
 * Off by default, deny-by-default allowlist, and blocked commands stay out of
 * reach even if someone puts them on the allowlist by mistake.
 */
final class WebConsole {

    /**
     * Never executable, allowlist or not: operator access, server lifecycle,
     * plugin and permission management, command proxies and this plugin's own
     * commands. Changing this list is a security decision.
     */
    static final List<String> BLOCKED = Collections.unmodifiableList(Arrays.asList(
            "op", "deop", "stop", "restart", "reload", "rl", "end", "shutdown",
            "plugman", "plugins", "pl", "lp", "luckperms", "lpb", "lpv",
            "pex", "permissions", "perm", "perms",
            "execute", "sudo",
            "staffcore", "staffcoreimport", "scimport",
            "velocity", "bungee", "greload", "save-off",
            "minecraft:reload",
            "timings"
    ));

    /** How much output one execution sends back. */
    static final int MAX_LINES = 100;
    /**
     * Limits are checked before each line is added, so the total can overshoot. At 7999 characters
     * a 500-character line is still kept, giving 8499.
     */
    static final int MAX_CHARS = 8000;

    private final ModuleContext context;

    WebConsole(ModuleContext context) {
        this.context = context;
    }

    boolean enabled() {
        return context.config().node("web-console", "enabled").getBoolean(false);
    }

    /** The normalized allowlist: lowercase labels, blocked entries silently dropped. */
    List<String> allowed() {
        final List<String> list = new ArrayList<>();
        final ConfigurationNode node = context.config().node("web-console", "allowed-commands");
        try {
            // A missing node yields an empty list. A SerializationException drops the whole list,
            // so one malformed entry allows nothing.
            for (String entry : node.getList(String.class, Collections.emptyList())) {
                // Entries go through label(), so "/Minecraft:Say" is stored as "say". Blocked
                // labels and duplicates are skipped, and first-seen order is kept.
                final String label = label(entry);
                if (!label.isEmpty() && !BLOCKED.contains(label) && !list.contains(label)) {
                    list.add(label);
                }
            }
        } catch (SerializationException ex) {
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * The state the dashboard shows: on/off, the list, and whether this
     * server's platform can read its console output back.
     */
    Map<String, Object> info() {
        final Map<String, Object> info = new LinkedHashMap<>();
        info.put("enabled", enabled());
        // The list is only exposed while the console is enabled.
        info.put("allowed", enabled() ? allowed() : Collections.emptyList());
        info.put("captures_output", context.platform().capturesConsoleOutput());
        return info;
    }

    /**
     * One execution. Validation order is deliberate: the switch first (nothing
     * else is even looked at), then the shape, then blocked-before-allowlist so a
     * wrongly allowlisted dangerous command is unreachable by construction.
     */
    CommandExecutor.Outcome execute(String raw) {
        if (!enabled()) {
            return CommandExecutor.Outcome.failed("console_disabled");
        }
        String command = raw.trim();
        // Strips repeated slashes and the spaces between them: "/ /say hi" becomes "say hi".
        while (command.startsWith("/")) {
            command = command.substring(1).trim();
        }
        // The length is measured after trimming. Line breaks are refused so one request can carry
        // only one command.
        if (command.isEmpty() || command.length() > 256
                || command.contains("\n") || command.contains("\r")) {
            return CommandExecutor.Outcome.failed("invalid_command");
        }
        final String label = label(command);
        // allowed() is re-read from config on every call, so allowlist edits apply to the next
        // execution.
        if (BLOCKED.contains(label) || !allowed().contains(label)) {
            return CommandExecutor.Outcome.failed("command_not_allowed");
        }
        final List<String> output = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the callback update the count. It is only touched inside the
        // output lock.
        final int[] chars = {0};
        boolean dispatched;
        try {
            dispatched = context.platform().executeConsoleCommand(command, line -> {
                // The callback may run on another thread. The lock keeps the size and character
                // checks consistent with the add.
                synchronized (output) {
                    if (output.size() < MAX_LINES && chars[0] < MAX_CHARS) {
                        final String text = line.length() > 500 ? line.substring(0, 500) : line;
                        output.add(text);
                        chars[0] += text.length();
                    }
                }
            }).get(10, TimeUnit.SECONDS);
        } catch (TimeoutException ex) {
            // No answer within ten seconds.
            return CommandExecutor.Outcome.failed("timeout");
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return CommandExecutor.Outcome.failed("interrupted");
        } catch (Exception ex) {
            // Only the exception's class name is returned, never its message.
            return CommandExecutor.Outcome.failed("error: " + ex.getClass().getSimpleName());
        }
        // The console log line is the local trail.
        context.logger().info("Web console: " + command);
        final CommandExecutor.Outcome outcome = CommandExecutor.Outcome.ok("dispatched", dispatched);
        // A snapshot. Lines that arrive after this copy are not in the result.
        outcome.result.put("output", new ArrayList<>(output));
        outcome.result.put("captured", context.platform().capturesConsoleOutput());
        return outcome;
    }

    /** "/minecraft:reload extra args" -> "reload" -- matched with namespaces stripped. */
    static String label(String command) {
        // Example: "/minecraft:reload extra" gives "reload". Only the part after the first colon
        // is kept, so "a:b:c" gives "b:c". An empty command gives "".
        String first = command.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        while (first.startsWith("/")) {
            first = first.substring(1);
        }
        final int colon = first.indexOf(':');
        return colon >= 0 ? first.substring(colon + 1) : first;
    }
}
