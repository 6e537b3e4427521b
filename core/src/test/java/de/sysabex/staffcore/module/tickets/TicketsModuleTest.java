/*
 * Drives the tickets module end to end through the test platform. Players create, reply to and
 * close tickets while staff list, claim, reply to, close and reopen them, and each step checks the
 * text the sender received or rows in sc_tickets. Ticket ids are read back from the database by
 * subject. The single test depends on call order: start runs before any join, run discards a
 * sender's earlier messages before it dispatches, and take collects notices sent to other players.
 */
package de.sysabex.staffcore.module.tickets;

import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TicketsModuleTest extends ModuleTest {

    /**
     * Looks up the public id of the ticket with this subject. get(0) throws when no row matches,
     * and with a repeated subject the first row returned is used, so every subject in a test must
     * be unique.
     */
    private String idOf(final String subject) {
        return this.sql.query("SELECT public_id FROM sc_tickets WHERE subject = ?", rs -> rs.getString(1), subject).get(0);
    }

    @Test
    void playersOpenAndFollowTicketsWhileStaffMoveThemThroughTheirStates() throws Exception {
        // A cooldown of 0 lets the player open tickets back to back, and a limit of 2 makes the
        // third create below fail.
        start("tickets", "cooldown-seconds: 0\nmax-open-tickets: 2\n");
        final TestPlayer staff = this.platform.join("Staff", "10.0.0.1", "staffcore.tickets");
        // Only Lead holds the notify permission, so Lead gets the opened and replied notices and
        // Staff does not.
        final TestPlayer lead = this.platform.join("Lead", "10.0.0.2", "staffcore.tickets", "staffcore.notify.tickets");
        TestPlayer player = this.platform.join("Player", "10.0.0.3");
        final TestPlayer other = this.platform.join("Other", "10.0.0.4");

        assertTrue(run(player, "ticket create").contains("Categories: General, Bug, Report, Question"));
        assertTrue(run(player, "ticket create Shop help").contains("Unknown category"));
        assertTrue(run(player, "ticket create bug The door is broken").contains("Your ticket #"));
        final String id = idOf("The door is broken");
        assertTrue(lead.take().contains("Player opened ticket #" + id + " (Bug): The door is broken"));
        run(player, "ticket create question Second one");
        // Two tickets are open at this point, bug and question, which already equals the limit of
        // 2.
        assertTrue(run(player, "ticket create general Third").contains("already have 2 open tickets"));
        assertTrue(run(this.console, "ticket list").contains("Only players"));
        assertTrue(run(other, "ticket view " + id).contains("No ticket #" + id));
        // Staff who join with the notify permission are told the open count at once, and both
        // tickets are still open here.
        assertTrue(this.platform.join("Lead2", "10.0.0.9", "staffcore.notify.tickets").take()
                .contains("There are 2 open tickets"));

        assertTrue(run(staff, "tickets").contains("(2), page 1/1"));
        assertTrue(run(staff, "tickets claim " + id).contains("You claimed ticket #" + id));
        run(staff, "tickets reply " + id + " Which door?");
        assertTrue(player.take().contains("Staff answered your ticket #" + id + ": Which door?"));
        // The id is passed lowercase and with a leading '#', so the reply command accepts either
        // form.
        assertTrue(run(player, "ticket reply #" + id.toLowerCase() + " The red one").contains("Your reply"));
        assertTrue(lead.take().contains("Player replied to ticket #" + id));
        // The first staff reply on an open ticket claims it.
        run(staff, "tickets reply " + idOf("Second one") + " Looking into it");
        // Both tickets count: the first through the explicit claim, the second through this reply.
        assertEquals(2, count("SELECT COUNT(*) FROM sc_tickets WHERE status = 'CLAIMED' AND assignee_name = 'Staff'"));

        // A reply to an offline creator is unread until the ticket is viewed.
        this.platform.quit(player);
        run(staff, "tickets reply " + id + " Fixed it");
        // Joining under the same name gives the same UUID, so the runtime sees the new TestPlayer
        // as the same creator.
        player = this.platform.join("Player", "10.0.0.3");
        assertTrue(player.take().contains("new replies in 1 tickets"));
        assertTrue(run(player, "ticket list").contains("new reply"));
        final String view = run(player, "ticket view " + id);
        assertTrue(view.contains("Staff: Fixed it") && view.contains("Player: The red one") && view.contains("/ticket close"), view);
        // Viewing the ticket marked its reply as read, so the list no longer flags it.
        assertFalse(run(player, "ticket list").contains("new reply"));

        assertTrue(run(staff, "tickets close " + id + " Closing now").contains("Ticket #" + id + " is closed"));
        assertTrue(player.take().contains("Staff closed your ticket #" + id));
        assertTrue(run(player, "ticket reply " + id + " wait").contains("is closed"));
        assertTrue(run(staff, "tickets claim " + id).contains("is closed"));
        // The first reopen succeeds, and the second finds the ticket already open.
        assertTrue(run(staff, "tickets reopen " + id).contains("was reopened"));
        assertTrue(run(staff, "tickets reopen " + id).contains("is not closed"));
        assertTrue(run(player, "ticket close " + id).contains("You closed your ticket"));
        assertTrue(run(staff, "tickets view " + id).contains("Actions: /tickets"));
        // A bare number this large after /tickets gets the usage reply rather than a list page.
        assertTrue(run(staff, "tickets 99999999999").contains("Usage"));
    }
}
