/*
 * Tests ISO8601DateTimeUtil parsing of several layouts, rejection of others, formatting with a
 * colon in the zone offset, and coercion to a requested Date class. at turns a UTC instant string
 * into epoch milliseconds. local does the same for a date-time read in the system default zone.
 */
package oracle.adfmf.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ISO8601DateTimeUtilTest {

    private static long at(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }

    private static long local(String dateTime) {
        return LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void parsesEachAcceptedLayout() throws ParseException {
        long expected = at("2026-12-18T09:20:30.250Z");
        // The basic and extended forms give the same instant, and a comma may replace the decimal
        // point. A one-digit fraction means tenths, and digits past three are dropped rather than
        // rounded (.250999 gives .250). A -01 zone adds an hour, and seconds may be left out. A
        // value with no zone is read in the system zone.
        assertEquals(expected, ISO8601DateTimeUtil.parse("2026-12-18T10:20:30.250+01:00").getTime());
        assertEquals(expected, ISO8601DateTimeUtil.parse("20261218T102030,250+0100").getTime());
        assertEquals(expected, ISO8601DateTimeUtil.parse("2026-12-18T09:20:30.250Z").getTime());
        assertEquals(at("2026-12-18T09:20:30.100Z"), ISO8601DateTimeUtil.parse("2026-12-18T09:20:30.1Z").getTime());
        assertEquals(expected, ISO8601DateTimeUtil.parse("2026-12-18T09:20:30.250999Z").getTime());
        assertEquals(at("2026-12-18T11:20:00Z"), ISO8601DateTimeUtil.parse("2026-12-18T10:20-01").getTime());
        assertEquals(at("2026-12-18T10:20:00Z"), ISO8601DateTimeUtil.parse("2026-12-18T1020Z").getTime());
        assertEquals(local("2026-12-18T10:00"), ISO8601DateTimeUtil.parse("2026-12-18T10").getTime());
    }

    @Test
    void rejectsValuesOutsideTheLayouts() {
        // A space instead of T, a one-digit seconds field and a one-digit offset minute each raise
        // ParseException.
        assertThrows(ParseException.class, () -> ISO8601DateTimeUtil.parse("2026-12-18 10:20:30"));
        assertThrows(ParseException.class, () -> ISO8601DateTimeUtil.parse("2026-12-18T10:20:3"));
        assertThrows(ParseException.class, () -> ISO8601DateTimeUtil.parse("2026-12-18T10:20:30+01:0"));
    }

    @Test
    void formatsWithColonInTheZone() throws ParseException {
        Date date = new Date(at("2026-12-18T09:20:30.250Z"));
        String full = ISO8601DateTimeUtil.format(date);
        // The default format writes milliseconds and an offset with a colon, and parses back to
        // the same instant. The "date" and "time" forms write only their part, each with the
        // offset. Null formats as an empty string.
        assertTrue(full.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d\\d:\\d\\d"), full);
        assertEquals(date, ISO8601DateTimeUtil.parse(full));
        assertTrue(ISO8601DateTimeUtil.format(date, "date").matches("\\d{4}-\\d\\d-\\d\\d[+-]\\d\\d:\\d\\d"));
        assertTrue(ISO8601DateTimeUtil.format(date, "time").matches("\\d\\d:\\d\\d:\\d\\d\\.250[+-]\\d\\d:\\d\\d"));
        assertEquals("", ISO8601DateTimeUtil.format(null));
    }

    @Test
    void coercesToTheRequestedDateType() throws Exception {
        // The returned object is of the requested class, Timestamp or Date, and holds the parsed
        // instant.
        Date date = ISO8601DateTimeUtil.coerceToDate(Timestamp.class, "2026-12-18T09:20:30Z");
        assertEquals(Timestamp.class, date.getClass());
        assertEquals(at("2026-12-18T09:20:30Z"), date.getTime());
        assertEquals(Date.class, ISO8601DateTimeUtil.coerceToDate(Date.class, "2026-12-18T09:20:30Z").getClass());
        assertTrue(ISO8601DateTimeUtil.isDateType(Timestamp.class));
        assertFalse(ISO8601DateTimeUtil.isDateType(String.class));
    }
}
