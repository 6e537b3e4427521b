/*
 * Checks the staff channel: messages are sent by command, chat is toggled into the channel, and
 * lines with a leading "#" go to staff. It also checks the length limit, console use, and the
 * refusal to toggle on a proxy platform. The test reads each receiver's buffered output with
 * take() to see who received which line.
 */
package de.sysabex.staffcore.module.staffchat;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StaffChatModuleTest extends ModuleTest {

    @Test
    void channelCommandSendsTogglesAndDivertsChat() throws Exception {
        start();
        final TestPlayer anna = this.platform.join("Anna", "10.0.0.1", "staffcore.staffchat");
        final TestPlayer ben = this.platform.join("Ben", "10.0.0.2", "staffcore.staffchat");
        final TestPlayer guest = this.platform.join("Guest", "10.0.0.3");

        run(anna, "sc hello team");
        // Other staff receive the exact formatted line, and the console gets a copy.
        assertEquals("[staff] server Anna: hello team", ben.take());
        assertTrue(this.console.take().contains("Anna: hello team"));
        assertEquals("", guest.take());
        // Guest lacks staffcore.staffchat, so the teamchat alias is refused and run() returns
        // false.
        assertFalse(guest.run("teamchat let me in"));

        assertTrue(run(anna, "staffchat").contains("Your chat now goes to the staff channel"));
        // While toggled on, chat is diverted: chat() returns false, and the line reaches staff
        // only.
        assertFalse(anna.chat("toggled line"));
        assertTrue(ben.take().contains("Anna: toggled line"));
        assertTrue(run(anna, "teamchat").contains("public chat again"));
        assertTrue(anna.chat("public line"));

        // A leading "#" sends one line to staff without toggling, with the "#" stripped.
        assertFalse(ben.chat("#quick note"));
        assertTrue(anna.take().contains("Ben: quick note"));
        // For a player without permission, "#" is ordinary chat.
        assertTrue(guest.chat("#hashtag"));
        // 300 characters exceed the 256-character limit.
        assertTrue(run(ben, "sc " + "x".repeat(300)).contains("at most 256 characters"));
        // The console cannot toggle, so the bare command shows the usage.
        assertTrue(run(this.console, "staffchat").contains("/staffchat <message>"));
        run(this.console, "staffchat from the console");
        assertTrue(anna.take().contains("Console: from the console"));

        // A proxy cannot divert chat, so toggling is refused there.
        this.platform.type = PlatformType.VELOCITY;
        assertTrue(run(anna, "sc").contains("Toggling is not supported here"));
    }
}
