/*
 * Checks that Vulcan flags are announced to the console and archived, and that /acflags sums them
 * per check with their highest violation level.
 */
package de.sysabex.staffcore.bukkit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AnticheatTest extends StandinTest {

    @BeforeAll
    static void startServer() throws Exception {
        start("anticheat", "1.21.4", false);
    }

    @Test
    void flagsAreArchivedAndShownByAcflags() {
        int mark = run("join Alex", "flag Alex Speed 7", "flag Alex Speed 9");
        expect(mark, "[CONSOLE] Vulcan flagged Alex for Speed (vl 9)");
        mark = run("acflags Alex");
        expect(mark, "Anticheat flags of Alex in the last 24 hours: 2");
        // The two Speed flags, at vl 7 and vl 9, fold into one line with a count of 2 and a max VL
        // of 9.
        expect(mark, "Speed (A) (Vulcan) 2x, max VL 9");
    }
}
