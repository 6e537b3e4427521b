/*
 * Checks StaffCore's commands as they sit in Bukkit's command map. Every label must answer both
 * the console and an operator without an [ERROR] line, plugin.yml permission defaults decide what
 * a plain player may run, and tab completion offers names and subcommands only to those allowed.
 * Admin is made an operator, while Guest stays a plain player.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bukkit.command.Command;
import org.bukkit.command.SimpleCommandMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommandsTest extends StandinTest {

    @BeforeAll
    static void startServer() throws Exception {
        start("commands", "1.21.4", false);
        run("join Admin", "op Admin", "join Guest");
    }

    /** Every label StaffCore put into the command map, aliases included. */
    private static TreeSet<String> labels() {
        TreeSet<String> labels = new TreeSet<>();
        // Keeps only labels without a namespace whose Command class is in the de.sysabex.staffcore
        // package. This skips other plugins' commands and the "staffcore:" copies, and the TreeSet
        // sorts the labels.
        for (Map.Entry<String, Command> entry : ((SimpleCommandMap) server.getCommandMap()).getKnownCommands().entrySet()) {
            if (!entry.getKey().contains(":") && entry.getValue().getClass().getName().startsWith("de.sysabex.staffcore")) {
                labels.add(entry.getKey());
            }
        }
        return labels;
    }

    @Test
    void everyCommandAnswersTheConsoleAndAPlayer() {
        TreeSet<String> labels = labels();
        assertTrue(labels.containsAll(List.of("staffcore", "ban", "mute", "report", "reports", "acflags",
                "maintenance", "staffchat", "ticket", "support", "tickets", "chatlog")), labels::toString);
        // Everything logged from here on is scanned for [ERROR] lines after the loop.
        int start = server.mark();
        for (String label : labels) {
            // Each label is run bare, without arguments, first from the console and then as Admin,
            // and each run must print something back to its sender.
            expect(run(label), "[CONSOLE] ");
            expect(run("as Admin " + label), "[Admin] ");
        }
        assertFalse(server.lines().subList(start, server.mark()).stream().anyMatch(line -> line.startsWith("[ERROR]")),
                server.lines()::toString);
    }

    @Test
    void permissionsFollowPluginYmlDefaults() {
        // Declared default: true in plugin.yml, so a plain player may report but not ban.
        expect(run("as Guest report"), "[Guest] [StaffCore] Usage: /report <player> <reason>");
        expect(run("as Guest ban Admin"), "[Guest] [StaffCore] You do not have permission");
    }

    @Test
    void tabCompletionSuggestsNamesAndSubcommands() {
        // Of the players online, only Guest's name starts with "Gu", so completion for Admin
        // yields exactly that one name.
        assertEquals(List.of("Guest"), server.sync(() -> server.getCommandMap().tabComplete(server.player("Admin"), "ban Gu")));
        assertTrue(server.sync(() -> server.getCommandMap().tabComplete(server.getConsoleSender(), "staffcore "))
                .contains("version"));
        // Without the permission there is nothing to complete.
        assertTrue(server.sync(() -> server.getCommandMap().tabComplete(server.player("Guest"), "ban ")).isEmpty());
    }
}
