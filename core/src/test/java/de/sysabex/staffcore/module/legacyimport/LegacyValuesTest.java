/*
 * Calls the static converters of LegacyValues and LegacyImporter directly on raw values in the
 * shapes the old tables hold: strings, numbers, bytes and JDBC date types. Every input that cannot
 * be read yields null instead of an exception. The expected results pin the formats the importer
 * writes: UUIDs, platform-spelled addresses and millisecond times. They also fix trimmed and
 * truncated text, booleans, report statuses and upper-case public ids.
 */
package de.sysabex.staffcore.module.legacyimport;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The converters on the value formats of the StaffCore 3.x tables (see staffcore3.sql). */
class LegacyValuesTest {

    @Test
    void uuidsWithOrWithoutDashesAndNothingElse() {
        final UUID bob = UUID.fromString("bbbbbbbb-0000-0000-0000-000000000002");
        assertEquals(bob, LegacyValues.toUuid("bbbbbbbb-0000-0000-0000-000000000002"));
        // Surrounding spaces, upper case and a missing dash layout are all accepted.
        assertEquals(bob, LegacyValues.toUuid(" BBBBBBBB000000000000000000000002 "));
        // A 16-byte value is read as the most significant long followed by the least significant
        // one.
        assertEquals(bob, LegacyValues.toUuid(ByteBuffer.allocate(16).putLong(bob.getMostSignificantBits())
                .putLong(bob.getLeastSignificantBits()).array()));
        // Staff columns hold names too; those are no UUID and must not throw.
        for (final Object none : new Object[] {null, "", "null", "Console", "OldMod", "1-2-3-4-5"}) {
            assertNull(LegacyValues.toUuid(none));
        }
    }

    @Test
    void addressesAreSpelledAsThePlatformsReportThem() {
        assertEquals("1.2.3.4", LegacyValues.toIp("1.2.3.4"));
        // The slash and "host/" prefix and the ":port" suffix of socket-address text are stripped.
        assertEquals("5.6.7.8", LegacyValues.toIp("/5.6.7.8"));
        assertEquals("5.6.7.8", LegacyValues.toIp("host/5.6.7.8:25565"));
        // IPv6 is written uncompressed, the way Inet6Address.getHostAddress prints it, so "::1" in
        // brackets with a port becomes "0:0:0:0:0:0:0:1".
        assertEquals("2001:db8:0:0:0:0:0:1", LegacyValues.toIp("2001:db8::1"));
        assertEquals("0:0:0:0:0:0:0:1", LegacyValues.toIp("[::1]:25565"));
        // An octet of 999 and a host name are rejected rather than resolved.
        for (final Object none : new Object[] {null, " ", "null", "unknown", "999.1.1.1", "localhost"}) {
            assertNull(LegacyValues.toIp(none));
        }
    }

    @Test
    void timesInMillisSecondsOrDatesAndEndsBelowOneAreNone() {
        final long ms = 1_600_000_000_000L;
        assertEquals(ms, LegacyValues.toMillis(ms));
        // A value given in seconds, as a long, string or BigDecimal, is multiplied by 1000:
        // 1_600_000_000 gives 1_600_000_000_000.
        assertEquals(ms, LegacyValues.toMillis(1_600_000_000L));
        assertEquals(ms, LegacyValues.toMillis("1600000000"));
        assertEquals(ms, LegacyValues.toMillis(new BigDecimal("1600000000")));
        assertEquals(ms, LegacyValues.toMillis(new Timestamp(ms)));
        // A LocalDateTime is read in the system zone, so it round-trips to the same instant.
        assertEquals(ms, LegacyValues.toMillis(LocalDateTime.ofInstant(new Timestamp(ms).toInstant(), ZoneId.systemDefault())));
        for (final Object none : new Object[] {null, 0L, -1, "", "soon"}) {
            assertNull(LegacyValues.toMillis(none));
        }
        // Ends: seconds or millis, kicks end at once, warnings and ends <= 0 never.
        assertEquals(ms, LegacyImporter.expiry("BAN", 5, 1_600_000_000L));
        assertEquals(ms, LegacyImporter.expiry("MUTE", 5, ms));
        assertNull(LegacyImporter.expiry("BAN", 5, -1L));
        assertNull(LegacyImporter.expiry("WARN", 5, ms));
        assertEquals(5L, LegacyImporter.expiry("KICK", 5, null));
    }

    @Test
    void textFlagsStatusesAndOldIds() {
        // Text is trimmed, "null" counts as missing and gives the fallback, and the result is cut
        // to the limit: "  Alice " with 4 gives "Alic".
        assertEquals("Console", LegacyValues.text(" null ", "Console", 32));
        assertEquals("-", LegacyValues.text(null, "-", 255));
        assertEquals("Alic", LegacyValues.text("  Alice ", "", 4));
        assertTrue(LegacyValues.toBoolean(1) && LegacyValues.toBoolean(true) && LegacyValues.toBoolean("true"));
        assertFalse(LegacyValues.toBoolean(0) || LegacyValues.toBoolean("false") || LegacyValues.toBoolean(null));
        // Report codes map -1 to DENIED, 1 to CLAIMED, 2 to ACCEPTED, and 0 or null to OPEN.
        assertEquals("DENIED CLAIMED ACCEPTED OPEN OPEN", String.join(" ", LegacyImporter.reportStatus(-1L),
                LegacyImporter.reportStatus(1L), LegacyImporter.reportStatus(2L), LegacyImporter.reportStatus(0L),
                LegacyImporter.reportStatus(null)));
        // A leading # is dropped and the id upper-cased; text that is not an id gives null.
        assertEquals("CD34EF", LegacyValues.toPublicId("#cd34ef"));
        assertEquals("AB12CD", LegacyValues.toPublicId("AB12CD"));
        assertNull(LegacyValues.toPublicId("not an id"));
        assertNull(LegacyValues.toPublicId(null));
    }
}
