/*
 * Covers the player side of reports and the staff workflow. On the player side, the self check,
 * the 60-second cooldown, the duplicate check, the console refusal and the reason menu are tested.
 * On the staff side, reports move from open through claim to accepted or denied, and accepted
 * reporters are rewarded with money and console commands. Rewards for reporters who are offline
 * are delivered on their next join. The fake economy records every deposit so that payments can be
 * counted.
 */
package de.sysabex.staffcore.module.reports;

import de.sysabex.staffcore.core.menu.Menu;
import de.sysabex.staffcore.core.platform.EconomyService;
import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;
import de.sysabex.staffcore.testing.TestSender;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportsModuleTest extends ModuleTest {

    /**
     * Public id of the one report filed by that reporter; get(0) throws if there is none.
     */
    private String idOf(final String reporter) {
        return this.sql.query("SELECT public_id FROM sc_reports WHERE reporter_name = ?", rs -> rs.getString(1), reporter).get(0);
    }

    @Test
    void playersReportWithCooldownDuplicateAndSelfChecksOrThroughTheReasonMenu() throws Exception {
        // Menus are switched on before start(), so a report without a reason opens a menu.
        platform().menus = true;
        start();
        final TestPlayer staff = this.platform.join("Staff", "10.0.0.1", "staffcore.notify.reports");
        final TestPlayer alice = this.platform.join("Alice", "10.0.0.2");
        final TestPlayer bob = this.platform.join("Bob", "10.0.0.3");
        final TestPlayer carol = this.platform.join("Carol", "10.0.0.4");

        // The self check ignores case.
        assertTrue(run(alice, "report alice Spam").contains("cannot report yourself"));
        assertTrue(run(alice, "report Bob flying around").contains("Your report about Bob was sent"));
        assertTrue(staff.take().contains("Alice reported Bob: flying around"));
        // A second report within 60 seconds is refused.
        assertTrue(run(alice, "report Carol Spam").contains("Please wait 60 seconds"));
        alice.permissions.add("staffcore.report.bypass-cooldown");
        // The cooldown bypass does not skip the duplicate check on the same target.
        assertTrue(run(alice, "report Bob Spam").contains("already reported Bob"));
        run(alice, "report Carol SPAM");
        // "SPAM" is stored as the template text "Spam"; Alice's report on Bob had a free-text
        // reason.
        assertEquals(1, count("SELECT COUNT(*) FROM sc_reports WHERE reason = 'Spam' AND status = 'OPEN'"));
        assertTrue(run(this.console, "report Bob Spam").contains("Only players"));

        run(carol, "report Bob");
        // The menu has six reason items; index 4 files the report with reason Griefing.
        final Menu menu = carol.menu;
        assertEquals("Report Bob", TestSender.plain(menu.title()));
        assertEquals(6, menu.items().size());
        menu.items().get(4).onClick().accept(carol);
        assertTrue(carol.take().contains("Your report about Bob was sent"));
        assertEquals(1, count("SELECT COUNT(*) FROM sc_reports WHERE reporter_name = 'Carol' AND reason = 'Griefing'"));
        // Where the host has no menus, the typed form is shown.
        this.platform.menus = false;
        assertTrue(run(bob, "report Carol").contains("/report <player> <reason>"));
    }

    @Test
    void staffMoveReportsThroughTheirStatesAndAcceptedReportersAreRewarded() throws Exception {
        // Writes the reports config with a reward before start(), so the economy can still be
        // replaced first.
        platform("reports", "reward:\n  enabled: true\n  money: 25\n  commands: [\"/give <player> diamond 1\"]\n");
        final List<String> paid = new CopyOnWriteArrayList<>();
        this.platform.economy = new EconomyService() {
            @Override public boolean available() { return true; }
            // Records each payment as "uuid amount"; List.add returns true, so every deposit
            // succeeds.
            @Override public boolean deposit(final UUID player, final double amount) { return paid.add(player + " " + amount); }
            @Override public String format(final double amount) { return String.format(Locale.ROOT, "$%.2f", amount); }
        };
        start();
        final TestPlayer mod = this.platform.join("Mod", "10.0.0.1", "staffcore.reports");
        final TestPlayer alice = this.platform.join("Alice", "10.0.0.2");
        final TestPlayer bob = this.platform.join("Bob", "10.0.0.3");
        run(alice, "report Bob Hacking");
        run(bob, "report Alice Spam");
        final String first = idOf("Alice");
        final String second = idOf("Bob");

        assertTrue(run(mod, "reports").contains("Open reports (2), page 1/1"));
        assertTrue(run(mod, "reports info " + first).contains("Reason: Hacking"));
        // Claiming moves the report out of the open state, so a second claim is refused.
        assertTrue(run(mod, "reports claim " + first).contains("You claimed report #" + first));
        assertTrue(run(mod, "reports claim " + first).contains("no longer open"));
        // The id matches in lower case and with a leading #; "Banned" is the staff note.
        assertTrue(run(mod, "reports accept #" + first.toLowerCase(Locale.ROOT) + " Banned").contains("is now accepted"));
        final String reporter = alice.take();
        assertTrue(reporter.contains("Your report about Bob was accepted"), reporter);
        assertTrue(reporter.contains("You received $25.00 for your report #" + first), reporter);
        assertEquals(List.of(alice.uniqueId() + " 25.0"), paid);
        // The leading slash is dropped, and <player> is replaced by the reporter's name.
        assertEquals(List.of("give Alice diamond 1"), this.platform.consoleCommands);
        // An accepted report is closed, so it cannot be denied.
        assertTrue(run(mod, "reports deny " + first).contains("already closed"));

        this.platform.quit(bob);
        // Denying works while the reported player is offline, and pays nothing.
        assertTrue(run(mod, "reports deny " + second + " No proof").contains("is now denied"));
        assertTrue(run(mod, "reports claim " + second).contains("no longer open"));
        assertEquals(1, paid.size());
        assertTrue(run(mod, "reports info ABCDEF").contains("No report #ABCDEF"));
        // 99999999999 exceeds the int range (2 147 483 647), and the test expects the usage text
        // for it.
        assertTrue(run(mod, "reports 99999999999").contains("Usage"));
        assertTrue(run(mod, "reports list").contains("no open reports"));

        // A reporter who is offline at acceptance hears of the reward on the next join.
        final TestPlayer carol = this.platform.join("Carol", "10.0.0.4");
        run(carol, "report Alice Griefing");
        this.platform.quit(carol);
        // Dave's report stays open and is the one counted for Lead below.
        run(this.platform.join("Dave", "10.0.0.5"), "report Alice Insult");
        run(mod, "reports accept " + idOf("Carol"));
        // Carol was offline when her report was accepted, so the reward notice waits for her next
        // join.
        assertTrue(this.platform.join("Carol", "10.0.0.4").take().contains("You received $25.00"));
        assertTrue(this.platform.join("Lead", "10.0.0.9", "staffcore.notify.reports").take()
                .contains("There are 1 open reports"));
    }
}
