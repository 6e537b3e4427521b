/*
 * Checks reports end to end, with rewards switched on in config/reports.yml at 25 money and a
 * "balance <player>" command. A bare /report opens a reason menu where a click files the report.
 * Accepting a report by its id pays the reporter through Vault and runs the reward command with
 * the player's name filled in.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReportsTest extends StandinTest {

    @BeforeAll
    static void startServer() throws Exception {
        start("reports", "1.21.4", false, "config/reports.yml",
                "reward:\n  enabled: true\n  money: 25\n  commands: [\"balance <player>\"]\n");
        run("join Steve", "join Alex", "join Carl");
    }

    @Test
    void reasonMenuOpensAndAClickFilesTheReport() {
        int mark = run("as Steve report Alex");
        // Slot 0 of the reason menu holds the Hacking reason.
        expect(mark, "[Steve] [window] Report Alex: 0=DIAMOND_SWORD x 1 {name=Hacking");
        // The click's output is awaited from the earlier mark, so the lines that follow also match
        // text printed after the menu opened.
        run("click Steve 0");
        expect(mark, "[Steve] [click] slot 0 (cancelled)");
        expect(mark, "[Steve] [StaffCore] Thank you! Your report about Alex was sent");
        expect(mark, "[CONSOLE] [StaffCore] Steve reported Alex: Hacking");
    }

    @Test
    void acceptedReportPaysThroughVaultAndRunsTheRewardCommand() {
        int mark = run("as Carl report Alex flying around");
        // The report id is the first #word in the thank-you line, and it is passed to "reports
        // accept".
        Matcher id = Pattern.compile("#(\\w+)").matcher(expect(mark, "[Carl] [StaffCore] Thank you!"));
        id.find();
        mark = run("reports accept " + id.group(1));
        // The reward command runs as Paper's capturing console sender.
        expect(mark, "[CONSOLE (captured)] Carl has $25.00");
        Economy economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
        // Carl's Vault balance equals the configured 25 money exactly.
        assertEquals(25.0, economy.getBalance(server.player("Carl")));
    }
}
