/*
 * Tests the chat module end to end and ChatFilter on its own. The first test configures blocked
 * words, a zero spam interval and a link allow-list. It then chats as a plain player and as a
 * staff player with the bypass permission. It asserts which messages are cancelled, what the
 * sender and the staff notice show, and that every message lands in the chat log with its block
 * reason, even one whose flush failed. The second test calls the filter's tokenising, letter
 * normalising and timed checks directly with explicit timestamps.
 */
package de.sysabex.staffcore.module.chat;

import de.sysabex.staffcore.core.staff.ChatLog;
import de.sysabex.staffcore.module.chat.ChatFilter.Verdict;
import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatModuleTest extends ModuleTest {

    @Test
    void filterBlocksAndNotifiesAndEveryMessageIsLogged() throws Exception {
        start("chat", "filter:\n  blocked-words: [idiot, \"*stupid\"]\nspam:\n  min-interval-ms: 0\n"
                + "links:\n  block: true\n  allowed-domains: [example.com]\n");
        final TestPlayer staff = this.platform.join("Staff", "10.0.0.1", "staffcore.notify.chat", "staffcore.chatlog",
                "staffcore.chat.bypass");
        final TestPlayer player = this.platform.join("Player", "10.0.0.2");

        assertTrue(player.chat("hello everyone"));
        // "1d10t" is blocked as "idiot", so digits are read as look-alike letters before
        // comparing.
        assertFalse(player.chat("you are an 1d10t"));
        assertTrue(player.take().contains("contains a blocked word"));
        assertTrue(staff.take().contains("Player was blocked (blocked word): you are an 1d10t"));
        // The starred entry also catches "stuuupid", whose run of repeated letters collapses to
        // the blocked word.
        assertFalse(player.chat("so stuuupid"));
        // A bare www host outside the allowed domains counts as a link.
        assertFalse(player.chat("join www.other.net now"));
        assertTrue(player.take().contains("Links are not allowed"));
        // A subdomain of the allowed domain passes.
        assertTrue(player.chat("see https://wiki.example.com/page"));
        // The same text again with only case and punctuation changed is blocked; the log below
        // shows it as a repeated message, not as a link.
        assertFalse(player.chat("See https://wiki.example.com/page!"));
        assertFalse(player.chat("WHY IS NOBODY ANSWERING"));
        assertTrue(player.take().contains("capital letters"));
        // The bypass permission lets staff send a blocked word in capitals.
        assertTrue(staff.chat("IDIOT"));

        final String log = run(staff, "chatlog Player");
        assertTrue(log.contains("Chat log of Player (page 1/1)"), log);
        assertTrue(log.contains("hello everyone") && log.contains("you are an 1d10t (blocked: blocked word)"), log);
        assertTrue(log.contains("(blocked: repeated message)") && log.contains("(blocked: link)"), log);
        // All eight chat calls are stored, blocked or not: two passed, five blocked for the
        // player, and the staff message.
        assertEquals(8, count("SELECT COUNT(*) FROM sc_chat_log"));
        assertTrue(run(staff, "chatlog Player x").contains("x is not a valid number"));

        // A flush that fails keeps its messages for the next one.
        final ChatLogStore store = (ChatLogStore) this.platform.runtime.service(ChatLog.class).orElseThrow();
        // With the table renamed, the insert for the next message fails, so the explicit flush
        // throws; after renaming it back, the log still shows the message.
        this.sql.update("ALTER TABLE sc_chat_log RENAME TO sc_chat_log_away");
        assertTrue(player.chat("still here"));
        assertThrows(RuntimeException.class, store::flush);
        this.sql.update("ALTER TABLE sc_chat_log_away RENAME TO sc_chat_log");
        assertTrue(run(staff, "chatlog Player").contains("still here"));
    }

    @Test
    void filterNormalisesSpellingAndTimesMessages() {
        final ChatFilter filter = new ChatFilter(true, List.of("L00ser", "*bad"), 1000, 30, 70, 8, false, List.of());
        final UUID player = UUID.randomUUID();

        // tokens lower-cases, splits on non-letters, reads 0 as o and joins the single letters "b
        // a d" into one token.
        assertEquals(List.of("hello", "bad", "world"), ChatFilter.tokens("Hello b a d, w0rld!"));
        // letters turns "L-0-0-0-S-E-R" into "looosser"-style text with the dashes gone and zeros
        // as o, and collapse shrinks each run of a letter to one, giving "loser".
        assertEquals("loser", ChatFilter.collapse(ChatFilter.letters("L-0-0-0-S-E-R")));
        assertTrue(filter.containsBlockedWord("you l 0 s e r"));
        assertTrue(filter.containsBlockedWord("nice BAAADGE"));
        // Whole words match whole tokens only; "looser" collapses to the blocked "loser".
        assertFalse(filter.containsBlockedWord("closer"));
        assertTrue(filter.containsBlockedWord("looser"));

        // Trace: an OK message at 10 000 ms; a different one 500 ms later is SPAM; a normalised
        // copy of the first at 11 500 is REPEAT; the same text at 41 000, 31 s after it was
        // accepted, is OK again.
        assertEquals(Verdict.OK, filter.check(player, "hi there", 10_000));
        assertEquals(Verdict.SPAM, filter.check(player, "next one", 10_500));
        assertEquals(Verdict.REPEAT, filter.check(player, "Hi  there!!", 11_500));
        assertEquals(Verdict.OK, filter.check(player, "hi there", 41_000));
        assertEquals(Verdict.CAPS, filter.check(player, "THIS IS LOUD", 50_000));
        // Same millisecond as the CAPS verdict yet OK, so a blocked message does not restart the
        // spam timer.
        assertEquals(Verdict.OK, filter.check(player, "This Is Fine", 50_000));
        // forget drops the player's history; without it the identical message 1 ms later would not
        // pass.
        filter.forget(player);
        assertEquals(Verdict.OK, filter.check(player, "This Is Fine", 50_001));
    }
}
