/*
 * Checks the core utility rules that other code depends on: duration parsing and formatting, short
 * public ids, time-ordered ULIDs, server version parsing, and the JSON writer and parser. Each
 * test calls only static helpers, with no shared state.
 */
package de.sysabex.staffcore.core.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreRulesTest {

    @Test
    void durationsParseUnitsPermanentAndRefuseBadInput() {
        assertEquals(3_600_000L, DurationParser.parseMillis("1h"));
        assertEquals(30L * 86_400_000L, DurationParser.parseMillis("30d"));
        // Units add up: 1d is 86,400,000 ms and 12h is 43,200,000 ms.
        assertEquals(86_400_000L + 43_200_000L, DurationParser.parseMillis("1d12h"));
        // An uppercase MO is the month unit, counted as 30 days.
        assertEquals(30L * 86_400_000L, DurationParser.parseMillis("1MO"));
        assertEquals(-1L, DurationParser.parseMillis("perma"));
        // Rejected cases: a bare number, an unknown unit, a trailing number without a unit, a zero
        // duration, an empty string, and a value too large to fit in a long.
        for (String bad : new String[] {"10", "5x", "1h30", "0m", "", "99999999999999999999y"}) {
            assertFalse(DurationParser.isValid(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> DurationParser.parseMillis(null));
        // 93,900,000 ms splits into 86,400,000 (1d), 7,200,000 (2h) and 300,000 (5m).
        assertEquals("1d 2h 5m", DurationParser.format(93_900_000L));
        assertEquals("0s", DurationParser.format(-5));
    }

    @Test
    void shortIdsAreRandomAndNormalized() {
        final Set<String> ids = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            final String id = ShortId.next(6);
            assertTrue(id.matches("[0-9A-Z]{6}"), id);
            ids.add(id);
        }
        // With 36 symbols and six places, allowing up to ten repeats in 200 draws tolerates chance
        // collisions while catching an id that barely changes.
        assertTrue(ids.size() > 190);
        assertEquals("AB12CD", ShortId.normalize(" #ab12cd "));
    }

    @Test
    void ulidsAreCrockfordAndSortInCreationOrder() {
        final List<String> ids = new ArrayList<>();
        // A thousand ids made in a tight loop share milliseconds, so ordering within one
        // millisecond is tested too.
        for (int i = 0; i < 1000; i++) {
            ids.add(Ulid.next());
        }
        final List<String> sorted = new ArrayList<>(ids);
        sorted.sort(null);
        assertEquals(ids, sorted);
        assertEquals(1000, new HashSet<>(ids).size());
        // The class excludes I, L, O and U, the letters left out of Crockford's base32.
        assertTrue(ids.get(0).matches("[0-9A-HJKMNP-TV-Z]{26}"));
    }

    @Test
    void serverVersionsParseAndCompare() {
        final ServerVersion v = ServerVersion.parse("1.20.4-R0.1-SNAPSHOT");
        assertEquals("1.20.4", v.toString());
        assertEquals(0, ServerVersion.parse("1.21").compareTo(ServerVersion.of(1, 21, 0)));
        assertTrue(ServerVersion.of(1, 16, 5).isOlderThan(ServerVersion.V1_17));
        // Versions compare by number, so 1.20.4 is older than 1.20.10, where a plain string
        // comparison would say the opposite.
        assertTrue(v.compareTo(ServerVersion.of(1, 20, 10)) < 0);
        assertTrue(ServerVersion.of(1, 16, 0).supportsHexColors());
        assertFalse(ServerVersion.of(1, 15, 2).supportsHexColors());
        assertThrows(IllegalArgumentException.class, () -> ServerVersion.parse("beta"));
    }

    @Test
    void jsonRoundTripsNestedValues() {
        final UUID id = UUID.randomUUID();
        final String text = Json.write(Map.of("a", List.of(1, "x\"\n\u00e9", true), "id", id));
        final Map<String, Object> back = Json.parseObject(text);
        final List<?> list = (List<?>) back.get("a");
        // Whole numbers come back as some Number, so the test compares longValue instead of an
        // Integer.
        assertEquals(1L, ((Number) list.get(0)).longValue());
        assertEquals("x\"\n\u00e9", list.get(1));
        assertEquals(true, list.get(2));
        // A UUID is written as its string form and comes back as a String, not as a UUID.
        assertEquals(id.toString(), back.get("id"));
        final Map<String, Object> nested = Json.parseObject("{\"n\":null,\"d\":-1.5e2,\"o\":{\"k\":[]}}");
        assertEquals(null, nested.get("n"));
        assertEquals(-150.0, ((Number) nested.get("d")).doubleValue());
        assertEquals(Map.of("k", List.of()), nested.get("o"));
        // A truncated document and an array given where an object is expected must both throw
        // instead of returning partial data.
        assertThrows(RuntimeException.class, () -> Json.parse("{\"a\":"));
        assertThrows(RuntimeException.class, () -> Json.parseObject("[1]"));
    }
}
