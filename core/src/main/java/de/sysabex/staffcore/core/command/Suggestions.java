/*
 * Tab-completion helper that lists online player names, sorts them case-insensitively, then keeps
 * those starting with the typed input regardless of case.
 */
package de.sysabex.staffcore.core.command;

import de.sysabex.staffcore.core.platform.Platform;
import de.sysabex.staffcore.core.platform.PlatformPlayer;

import java.util.ArrayList;
import java.util.List;

public final class Suggestions {

    private Suggestions() {
    }

    public static List<String> players(Platform platform, String input) {
        final List<String> names = new ArrayList<>();
        for (PlatformPlayer player : platform.onlinePlayers()) {
            names.add(player.name());
        }

        names.sort(String.CASE_INSENSITIVE_ORDER);
        return CommandRegistry.filter(names, input);
    }
}
