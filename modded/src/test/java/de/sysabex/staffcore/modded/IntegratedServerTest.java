/*
 * Starts a FabricServer with the dedicated flag set to false and checks that StaffCore never comes
 * up. The provider reports it unavailable, no "staffcore" command node is registered, and a join
 * still succeeds. The server is stopped in the finally block so that a failed assertion does not
 * leave it running.
 */
package de.sysabex.staffcore.modded;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.sysabex.staffcore.api.StaffCoreProvider;
import de.sysabex.staffcore.standin.ConsoleOutput;
import de.sysabex.staffcore.standin.fabric.FabricServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server that is not dedicated (singleplayer) gets no StaffCore at all. */
class IntegratedServerTest {

    @Test
    void theCoreRefusesToStart(@TempDir Path dir) throws Exception {
        ConsoleOutput out = new ConsoleOutput(null);
        // The third argument, false, is the one difference from StaffCoreFabricTest, which passes
        // true.
        FabricServer server = FabricServer.start(Path.of("target/classes"), dir, false, out);
        try {
            assertFalse(StaffCoreProvider.isAvailable());
            assertNull(server.getCommands().getDispatcher().getRoot().getChild("staffcore"));
            // Logins pass unchecked while the core is not running.
            server.handle("join solo");
            assertNotNull(server.getPlayerList().getPlayerByName("solo"));
        } finally {
            server.stop();
        }
    }
}
