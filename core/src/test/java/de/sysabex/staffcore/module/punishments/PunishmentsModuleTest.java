/*
 * Covers bans, IP bans, mutes, warnings with escalation, and the mute cache. Commands are run as a
 * moderator or as the console, and their results are verified both in the command output and in
 * the sc_punishments rows. The helpers row() and publicId() read those rows back, and they assume
 * that exactly one matching punishment exists at the time of the call. Reason templates, the
 * silent flag and durations are checked by the exact values stored.
 */
package de.sysabex.staffcore.module.punishments;

import de.sysabex.staffcore.testing.ModuleTest;
import de.sysabex.staffcore.testing.TestPlayer;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PunishmentsModuleTest extends ModuleTest {

    /** reason|reason_id|length in ms (null = permanent) of the player's punishment of that type. */
    private String row(final String player, final String type) {
        // Subtracting in SQL yields NULL when expires_at is NULL, which getString turns into
        // "null" for a permanent punishment. get(0) takes the first row, so a missing row throws.
        return this.sql.query("SELECT reason, reason_id, expires_at - created_at FROM sc_punishments"
                        + " WHERE target_name = ? AND type = ?",
                rs -> rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3), player, type).get(0);
    }

    /**
     * Takes the first punishment of that type, so it is only unambiguous while a single one
     * exists.
     */
    private String publicId(final String type) {
        return this.sql.query("SELECT public_id FROM sc_punishments WHERE type = ?", rs -> rs.getString(1), type).get(0);
    }

    @Test
    void banKicksAndRefusesTheLoginUntilLiftedByIdOrName() throws Exception {
        start();
        final TestPlayer mod = this.platform.join("Mod", "10.0.0.1", "staffcore.ban", "staffcore.unban",
                "staffcore.banlist", "staffcore.check");
        final TestPlayer griefer = this.platform.join("Griefer", "10.0.0.2");

        // A player cannot punish themself, so nothing is stored.
        assertTrue(run(mod, "ban Mod 1d").contains("cannot punish yourself"));
        final String notice = run(mod, "ban Griefer 7d Griefing the spawn");
        assertTrue(notice.contains("Mod banned Griefer for 7d: Griefing the spawn"), notice);
        // The console receives the staff notice as well.
        assertTrue(this.console.take().contains("Mod banned Griefer"));
        assertTrue(griefer.kickMessage.contains("You are banned"), griefer.kickMessage);
        final String screen = this.platform.join("Griefer", "10.0.0.2").kickMessage;
        // Remaining time is shown rounded down: 7d minus the few milliseconds spent since the ban
        // gives "6d 23h".
        assertTrue(screen.contains("Griefing the spawn") && screen.contains("6d 23h"), screen);
        // A second ban on an already banned player is refused.
        assertTrue(run(mod, "ban Griefer 1d").contains("already banned"));
        assertTrue(run(mod, "banlist").contains("Griefer"));
        final String check = run(mod, "check Griefer");
        // The address is masked in the check output.
        assertTrue(check.contains("Banned: yes") && check.contains("IP: ***"), check);

        assertTrue(run(mod, "unban #ZZZZZZ").contains("No matching active punishment #ZZZZZZ"));
        // The id matches even in lower case and with a leading #; the words after it become the
        // reason for lifting.
        assertTrue(run(mod, "unban #" + publicId("BAN").toLowerCase() + " appeal accepted")
                .contains("Mod lifted the ban of Griefer (appeal accepted)"));
        assertNull(this.platform.join("Griefer", "10.0.0.2").kickMessage);
        assertTrue(run(mod, "unban Griefer").contains("Griefer is not banned"));
        assertTrue(run(mod, "banlist").contains("no active bans"));
        // Without staffcore.ban.permanent a ban needs a duration.
        assertTrue(run(mod, "ban Griefer perma").contains("may not punish permanently"));
    }

    @Test
    void ipBansMatchTheAddressOfEveryAccount() throws Exception {
        start();
        final TestPlayer first = this.platform.join("Alt1", "10.0.0.5");
        final TestPlayer second = this.platform.join("Alt2", "10.0.0.5");
        final TestPlayer other = this.platform.join("Other", "10.0.0.6");
        // A host that knows no address for a player (null) must not stop the ban.
        final TestPlayer ghost = this.platform.join("Ghost", null);

        assertTrue(run(this.console, "banip Alt1 1d Ban evasion").contains("IP-banned Alt1"));
        assertNotNull(first.kickMessage);
        assertNotNull(second.kickMessage);
        assertNull(other.kickMessage);
        // Ghost has no address, so the ban neither matches nor kicks Ghost.
        assertNull(ghost.kickMessage);
        // A new account on the banned address is refused, while one on another address is let in.
        assertNotNull(this.platform.join("Fresh", "10.0.0.5").kickMessage);
        assertNull(this.platform.join("Fresh2", "10.0.0.7").kickMessage);
        assertTrue(run(this.console, "banip Ghost").contains("No IP address is known for Ghost"));

        // A literal address can be banned directly; the console may ban permanently.
        run(this.console, "banip 10.0.0.9 perma");
        assertNotNull(this.platform.join("Visitor", "10.0.0.9").kickMessage);
        run(this.console, "unbanip 10.0.0.9");
        assertNull(this.platform.join("Visitor", "10.0.0.9").kickMessage);
        run(this.console, "unbanip Alt2");
        assertNull(this.platform.join("Alt1", "10.0.0.5").kickMessage);
        assertTrue(run(this.console, "unbanip Other").contains("Other is not IP-banned"));
    }

    @Test
    void durationsReasonTemplatesAndTheSilentFlagAreParsed() throws Exception {
        start();
        for (final String name : List.of("T1", "T2", "T3", "T4", "T5")) {
            // Five offline players with no address, so they can only be punished by name.
            this.platform.quit(this.platform.join(name, null));
        }
        final TestPlayer mod = this.platform.join("Mod", "10.0.0.1", "staffcore.ban", "staffcore.mute", "staffcore.warn");

        // "-s" before the duration is taken as the flag. 7d is stored as 7 × 86 400 000 = 604 800
        // 000 ms, with no template id.
        run(mod, "ban T1 -s 7d Griefing the spawn");
        // "HACKING" matches the hacking template regardless of case. The template text replaces
        // the reason, and with no duration given the stored length is 2 592 000 000 ms, which is
        // 30 days.
        run(mod, "ban T2 HACKING");
        run(this.console, "ban T3 perma hacking");
        run(mod, "mute T1 2h spam");
        // "5x" is no duration, so this ban would be permanent, which Mod may not do.
        assertTrue(run(mod, "ban T4 5x griefing").contains("may not punish permanently"));
        // From the console, "5x" stays part of the free-text reason, and the ban is permanent.
        run(this.console, "ban T4 5x griefing");
        // Only one trailing "-s" is taken as the flag; the other stays in the reason. The reason
        // is then more than a template id, so it is stored as typed.
        run(this.console, "mute T2 spam again -s -s");
        // A warning without a reason stores the default text.
        run(mod, "warn T3");

        assertEquals("Griefing the spawn|null|604800000", row("T1", "BAN"));
        assertEquals("Use of unfair modifications|hacking|2592000000", row("T2", "BAN"));
        assertEquals("Use of unfair modifications|hacking|null", row("T3", "BAN"));
        assertEquals("Spamming in chat|spam|7200000", row("T1", "MUTE"));
        assertEquals("5x griefing|null|null", row("T4", "BAN"));
        assertEquals("spam again -s|null|null", row("T2", "MUTE"));
        assertEquals("No reason given|null|null", row("T3", "WARN"));

        // Replaces the config file; the reload applies it without a restart.
        Files.writeString(this.data.resolve("config/punishments.yml"),
                "only-predefined-reasons: true\nreason-permissions: true\n");
        run(this.console, "staffcore reload");
        // Free text is refused, and the allowed template ids are listed.
        assertTrue(run(mod, "warn T5 rude").contains("Allowed reasons: spam, insult, advertising, griefing"));
        // With reason-permissions on, each template needs staffcore.reason.<id>.
        assertTrue(run(mod, "warn T5 spam").contains("You do not have permission"));
        mod.permissions.add("staffcore.reason.spam");
        assertTrue(run(mod, "warn T5 spam").contains("Mod warned T5: Spamming in chat"));
    }

    @Test
    void muteBlocksChatUntilLifted() throws Exception {
        start();
        final TestPlayer mod = this.platform.join("Mod", "10.0.0.1", "staffcore.mute", "staffcore.unmute",
                "staffcore.unban", "staffcore.notify.punishments");
        // Not final, because the variable is reassigned to the new session after the rejoin.
        TestPlayer talker = this.platform.join("Talker", "10.0.0.2");

        assertTrue(run(mod, "mute Talker 1h insult").contains("Mod muted Talker for 1h: Insulting other players"));
        assertTrue(talker.take().contains("You were muted for 1h"));
        // chat() returns false when the message is blocked.
        assertFalse(talker.chat("hello"));
        // 1h minus the time elapsed since the mute, rounded down, shows as "59m".
        assertTrue(talker.take().contains("You are muted (remaining: 59m"));
        this.platform.quit(talker);
        talker = this.platform.join("Talker", "10.0.0.2");
        // The mute still applies after a quit and rejoin.
        assertFalse(talker.chat("hello"));

        final String id = publicId("MUTE");
        // unban looks only at bans, so a mute id does not match.
        assertTrue(run(mod, "unban #" + id).contains("No matching active punishment"));
        assertTrue(run(mod, "unmute #" + id).contains("Mod lifted the mute of Talker"));
        assertTrue(talker.take().contains("no longer muted"));
        assertTrue(talker.chat("hello"));
        // Once lifted, the mute no longer counts as active.
        assertTrue(run(mod, "unmute Talker").contains("Talker is not muted"));
    }

    @Test
    void warnsEscalateBroadcastUnlessSilentAndHistoryCanBeCleared() throws Exception {
        // Starts with broadcast: true written to the punishments config.
        start("punishments", "broadcast: true\n");
        final TestPlayer mod = this.platform.join("Mod", "10.0.0.1", "staffcore.warn", "staffcore.kick",
                "staffcore.history", "staffcore.warns", "staffcore.notify.punishments");
        final TestPlayer bystander = this.platform.join("Bystander", "10.0.0.2");
        final TestPlayer target = this.platform.join("Target", "10.0.0.3");

        // A trailing "-s" hides the warning from other players, but the target is still told.
        run(mod, "warn Target Spawn camping -s");
        assertEquals("", bystander.take());
        assertTrue(target.take().contains("You were warned: Spawn camping"));
        run(mod, "warn Target Rude");
        assertTrue(bystander.take().contains("Target was warned: Rude"));
        // Two warnings do not reach the mute step yet.
        assertTrue(target.chat("still talking"));
        run(mod, "warn Target Rude again");
        // The third active warning runs step 3: "mute 1h Repeated warnings", as StaffCore.
        assertFalse(target.chat("and now?"));
        // The automatic mute lasts 3 600 000 ms, which is one hour.
        assertEquals("Repeated warnings|null|3600000", row("Target", "MUTE"));
        // The escalation is stored with origin AUTO and StaffCore as the actor.
        assertEquals(1, count("SELECT COUNT(*) FROM sc_punishments WHERE origin = 'AUTO' AND actor_name = 'StaffCore'"));

        assertTrue(run(mod, "warns Target").contains("Warnings of Target (3)"));
        // Four entries: three warnings and the automatic mute.
        assertTrue(run(mod, "history Target 9").contains("Punishments of Target (4), page 1/1"));
        // Clearing needs its own permission beyond staffcore.history.
        assertTrue(run(mod, "history clear Target").contains("You do not have permission"));
        mod.permissions.add("staffcore.history.clear");
        assertTrue(run(mod, "history clear Target").contains("Cleared 4 entries"));
        assertTrue(run(mod, "history Target").contains("Target has no punishments"));
        // Cleared warnings no longer count: two more warnings do not reach step 3 again.
        run(mod, "warn Target One");
        run(mod, "warn Target Two");
        // Still only the one mute from before the clear.
        assertEquals(1, count("SELECT COUNT(*) FROM sc_punishments WHERE type = 'MUTE'"));

        run(mod, "kick Target Cool down");
        assertTrue(target.kickMessage.contains("Cool down"), target.kickMessage);
        // With broadcast on, a kick is announced to other players with its reason.
        assertTrue(bystander.take().contains("Target was kicked: Cool down"));
        // Target was kicked on the line above and is offline now.
        assertTrue(run(mod, "kick Target").contains("Target is not online"));
    }

    @Test
    void muteCacheKeepsAnswersForItsTtlAndRechecksExpiry() throws Exception {
        start();
        // Built directly on the test database, outside the module, so the cache can be driven with
        // chosen times.
        final PunishmentRepository repository = new PunishmentRepository(this.sql);
        // The test's timings treat the 60 as seconds: a cached answer from time now is reloaded at
        // now+61 000.
        final MuteCache cache = new MuteCache(repository, 60);
        final UUID player = UUID.randomUUID();
        final long now = System.currentTimeMillis();

        // This first lookup caches "not muted" at time now.
        assertNull(cache.activeMute(player, now));
        // Inserted directly, so the cache is not told about the mute; it runs until now+120 000.
        final Punishment mute = repository.insert(PunishmentType.MUTE, player, "X", null, "r", null, null,
                "Mod", "GAME", "test", now, now + 120_000);
        // "Not muted" is cached as well, until the TTL has passed.
        assertNull(cache.activeMute(player, now + 1_000));
        // 61 000 ms after the cached null, the TTL has passed, so the cache reloads and finds the
        // mute.
        assertEquals(mute.id(), cache.activeMute(player, now + 61_000).id());
        // Within the TTL the cached mute is re-checked against the time, so it ends on time.
        assertNull(cache.activeMute(player, now + 121_000));
        cache.put(player, mute);
        // Invalidating drops the entry that was just put, so the next lookup reads the repository,
        // where no mute is active at now+121 000.
        cache.invalidate(player);
        assertNull(cache.activeMute(player, now + 121_000));
    }
}
