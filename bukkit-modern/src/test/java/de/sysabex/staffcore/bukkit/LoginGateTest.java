/*
 * Checks the login gate. A ban kicks an online player and refuses his next login, and an IP ban
 * also refuses other accounts from the same address while other addresses still get in.
 * Maintenance mode keeps players out and changes the ping MOTD until it is switched off.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.sysabex.staffcore.core.platform.OfflinePermissions;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoginGateTest extends StandinTest {

    @BeforeAll
    static void startServer() throws Exception {
        start("login-gate", "1.21.4", false);
    }

    @Test
    void banKicksAndRefusesTheNextLogin() {
        int mark = run("join Steve", "ban Steve 1h test");
        expect(mark, "[Steve] [kicked] You are banned");
        mark = run("join Steve");
        expect(mark, "[Steve] [login refused] You are banned");
        // A refused login leaves no player behind on the server.
        assertNull(server.player("Steve"));
    }

    @Test
    void ipBanRefusesOtherAccountsFromTheAddress() {
        int mark = run("join Alex 127.0.0.5", "banip Alex 1h test");
        expect(mark, "[Alex] [kicked]");
        mark = run("join Bob 127.0.0.5", "join Carol 127.0.0.6");
        expect(mark, "[Bob] [login refused]");
        expect(mark, "Carol joined the game");
    }

    @Test
    void maintenanceKeepsPlayersOutAndShowsItsMotd() {
        int mark = run("maintenance on updating", "join Dave");
        // Bukkit has no offline permission store, so the join check does the refusing.
        expect(mark, "[Dave] [kicked] The server is under maintenance");
        assertTrue(runtime().service(OfflinePermissions.class).isEmpty());
        expect(run("ping"), "[ping] motd: Under maintenance");
        // Switched off before Dave rejoins, and so that tests running later on this shared server
        // are not kept out.
        run("maintenance off");
        expect(run("join Dave"), "Dave joined the game");
    }
}
