/*
 * Shares one StandInProxyProcess and one StandInCloud across the whole class. Setup seeds the
 * cloud with a global ban and writes cloud.yml with the cloud's API URL and a web console limited
 * to the reports command. It then starts the proxy and links it with the code the cloud was
 * created with. The tests check that the ban list arrives and refuses the banned name, and that a
 * web-console command's output goes back to the cloud.
 */
package de.sysabex.staffcore.bungee;

import de.sysabex.staffcore.stub.cloud.StandInCloud;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The cloud module's proxy-side jobs: a stand-in web service on 127.0.0.1, linked from the proxy console. */
class CloudOnBungeeTest {

    @TempDir
    static Path folder;
    private static StandInCloud cloud;
    private static StandInProxyProcess proxy;

    @BeforeAll
    static void startAndLink() throws Exception {
        // Whatever the cloud prints goes to OutputStream.nullOutputStream and is discarded.
        cloud = new StandInCloud(0, "LINK42", new PrintStream(OutputStream.nullOutputStream()));
        // The stand-in proxy gives each name the same UUID every time.
        UUID mallory = UUID.nameUUIDFromBytes("OfflinePlayer:Mallory".getBytes(StandardCharsets.UTF_8));
        // The ban's category is cheating, which the settings set to enforce, and its expires_at is
        // null. Its case id C-1 reappears later in the refusal text.
        cloud.input("global-bans {\"settings\":{\"cheating\":\"enforce\"},\"bans\":[{\"uuid\":\"" + mallory
                + "\",\"name\":\"Mallory\",\"category\":\"cheating\",\"case_id\":\"C-1\",\"expires_at\":null}]}");
        Path config = Files.createDirectories(folder.resolve("plugins/StaffCore/config"));
        // This file is written before the proxy process starts, because the plugin reads its
        // config at startup.
        Files.writeString(config.resolve("cloud.yml"), "api-url: " + cloud.apiUrl()
                + "\nweb-console:\n  enabled: true\n  allowed-commands: [reports]\n");
        proxy = new StandInProxyProcess(folder);
        proxy.await("Stand-in proxy ready (1 plugin(s))");
        proxy.run("staffcore cloud link LINK42");
        proxy.await("Linked with StaffCore Cloud");
    }

    @AfterAll
    static void stop() throws Exception {
        proxy.close();
        cloud.close();
    }

    @Test
    void globalBansRefuseLogins() throws Exception {
        // The list comes with the first heartbeat after linking.
        for (int i = 0; i < 60 && !proxy.printed("v2: 1 active entries"); i++) {
            proxy.run("staffcore globalbans");
            Thread.sleep(500);
        }
        proxy.run("join Mallory", "join Eve");
        proxy.await("Mallory was refused: You are banned from this network");
        proxy.await("Global ban for cheating (case #C-1)");
        proxy.await("Eve joined");
    }

    @Test
    @SuppressWarnings("unchecked")
    void webConsoleCapturesCommandOutput() throws Exception {
        // input replies "queued <id>", and this id is the key under which the proxy's result
        // arrives in results().
        String id = cloud.input("console.execute {\"command\":\"/reports nonsense\"}").substring("queued ".length());
        long end = System.currentTimeMillis() + 30_000;
        while (!cloud.results().containsKey(id) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(cloud.results().containsKey(id), "no result for " + id);
        Map<String, Object> result = (Map<String, Object>) cloud.results().get(id).get("result");
        assertEquals(true, result.get("dispatched"));
        assertEquals(true, result.get("captured"));
        assertEquals(List.of("[StaffCore] Usage: /reports [page] | /reports <info|claim> <id> | /reports <accept|deny> <id> [note]"), result.get("output"));
        // The reply went to the capturing sender, not to the proxy console.
        assertFalse(proxy.printed("[CONSOLE] [StaffCore] Usage: /reports"));
    }
}
