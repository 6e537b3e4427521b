/*
 * Checks three cases where chat is held back from the broadcast: a muted player, a word listed in
 * the filter written to config/chat.yml, and a message starting with # from a player with staff
 * chat permission. Each test scans the output after its mark for a broadcast line carrying the
 * text.
 */
package de.sysabex.staffcore.bukkit;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChatTest extends StandinTest {

    @BeforeAll
    static void startServer() throws Exception {
        start("chat", "1.21.4", false, "config/chat.yml", "filter:\n  blocked-words: [potato]\n");
        // Mod gets staffcore.staffchat so that his # prefix routes the message to staff chat.
        run("join Steve", "join Carl", "join Mod", "perm Mod staffcore.staffchat");
    }

    @Test
    void muteSilencesThePlayer() {
        expect(run("mute Steve 1h spam"), "[Steve] [StaffCore] You were muted");
        int mark = run("chat Steve hello there");
        expect(mark, "[Steve] [StaffCore] You are muted (");
        assertNoBroadcast(mark, "hello there");
    }

    @Test
    void filterBlocksListedWords() {
        int mark = run("chat Carl i like potato salad");
        expect(mark, "[Carl] [StaffCore] Your message contains a blocked word.");
        assertNoBroadcast(mark, "potato");
    }

    @Test
    void staffChatReachesOnlyStaff() {
        int mark = run("chat Mod #meeting at noon");
        expect(mark, "[Mod] [staff] server Mod: meeting at noon");
        assertNoBroadcast(mark, "meeting");
    }

    /**
     * Only lines starting with "[CONSOLE] <" count as broadcasts, so the sender's own feedback
     * lines, which may quote the text, are not matched.
     */
    private static void assertNoBroadcast(int mark, String text) {
        // The chat line is printed synchronously once the chat event passes, so it would be there now.
        assertFalse(server.lines().subList(mark, server.mark()).stream()
                .anyMatch(line -> line.startsWith("[CONSOLE] <") && line.contains(text)), server.lines()::toString);
    }
}
