/*
 * Tests the arithmetic, comparison and coercion helpers, all run with TypeConverter.DEFAULT. exp
 * passes an operator code and two operands to BooleanOperations.expOperation. The cases cover
 * comma lists, ranges and calendar-day comparisons. They show which inputs are coerced and which
 * raise ELException.
 */
package de.odysseus.el.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.el.ELException;

import org.junit.jupiter.api.Test;

class OperationsTest {

    private final TypeConverter c = TypeConverter.DEFAULT;

    /**
     * This is the four-argument overload. Some range tests call a five-argument form with a
     * trailing null instead.
     */
    private Boolean exp(String code, Object o1, Object o2) {
        return BooleanOperations.expOperation(code, c, o1, o2);
    }

    @Test
    void arithmeticChoosesTheNumberType() {
        // Two integers give a Long, and a Double or a decimal numeric string gives a Double. A
        // BigDecimal operand keeps BigDecimal and its scale, so 1.10 plus 2 is 3.10. BigInteger
        // with an integer stays BigInteger, and BigInteger with a double becomes BigDecimal.
        assertEquals(3L, NumberOperations.add(c, 1, 2));
        assertEquals(3.5, NumberOperations.add(c, 1, 2.5));
        assertEquals(2.5, NumberOperations.add(c, "1.5", 1));
        assertEquals(new BigDecimal("3.10"), NumberOperations.add(c, new BigDecimal("1.10"), 2));
        assertEquals(BigInteger.valueOf(3), NumberOperations.add(c, BigInteger.ONE, 2));
        assertEquals(new BigDecimal("2.5"), NumberOperations.add(c, BigInteger.ONE, 1.5));
        // Null counts as zero: null plus null is 0L, and null minus 3 is -3L.
        assertEquals(0L, NumberOperations.add(c, null, null));
        assertEquals(-3L, NumberOperations.sub(c, null, 3));
        assertEquals(6.0, NumberOperations.mul(c, 2.0, 3));
        // Dividing two integers gives a Double, so 7 by 2 is 3.5. With a BigInteger operand, the
        // quotient comes back as BigDecimal 4.
        assertEquals(3.5, NumberOperations.div(c, 7, 2));
        assertEquals(new BigDecimal("4"), NumberOperations.div(c, BigInteger.valueOf(7), 2));
        assertEquals(1L, NumberOperations.mod(c, 7, 2));
        // The remainder of a BigDecimal comes back as a Double, 1.5, while a BigInteger remainder
        // stays BigInteger.
        assertEquals(1.5, NumberOperations.mod(c, new BigDecimal("7.5"), 2));
        assertEquals(BigInteger.ONE, NumberOperations.mod(c, BigInteger.valueOf(7), 2));
    }

    @Test
    void comparisonsWithNull() {
        // Ordering with a null operand is false, even null against null for lt. le and eq on two
        // nulls are true, and ne treats null and 0 as different.
        assertFalse(BooleanOperations.lt(c, null, 1));
        assertFalse(BooleanOperations.gt(c, 1, null));
        assertFalse(BooleanOperations.lt(c, null, null));
        assertTrue(BooleanOperations.le(c, null, null));
        assertTrue(BooleanOperations.eq(c, null, null));
        assertTrue(BooleanOperations.ne(c, null, 0));
    }

    @Test
    void comparisonsCoerceToACommonType() {
        // Operands are coerced before comparing: a string to a Long, an enum to its name, a string
        // to a Boolean, a BigDecimal with a numeric string. A char compares by code, so 'A' (65)
        // is below 66. A non-numeric string against a number, or two plain objects, raise
        // ELException.
        assertTrue(BooleanOperations.eq(c, "1", 1L));
        assertTrue(BooleanOperations.eq(c, TimeUnit.DAYS, "DAYS"));
        assertTrue(BooleanOperations.eq(c, "true", true));
        assertTrue(BooleanOperations.lt(c, "a", "b"));
        assertTrue(BooleanOperations.gt(c, new BigDecimal("2.5"), "2"));
        assertTrue(BooleanOperations.lt(c, 'A', 66));
        assertThrows(ELException.class, () -> BooleanOperations.gt(c, "abc", 5));
        assertThrows(ELException.class, () -> BooleanOperations.lt(c, new Object(), new Object()));
    }

    @Test
    void coercionRules() {
        // An empty string converts to 0 for Long and to null for Date. Null converts to false, and
        // 65 converts to 'A'. A decimal string to Long, a boolean to Integer, an unknown enum name
        // and a number to Date all fail.
        assertEquals(0L, c.convert("", Long.class));
        assertEquals(false, c.convert(null, Boolean.class));
        assertEquals('A', c.convert(65, Character.class));
        assertEquals("DAYS", c.convert(TimeUnit.DAYS, String.class));
        assertEquals(TimeUnit.DAYS, c.convert("DAYS", TimeUnit.class));
        assertEquals(null, c.convert("", Date.class));
        assertThrows(ELException.class, () -> c.convert("1.5", Long.class));
        assertThrows(ELException.class, () -> c.convert(true, Integer.class));
        assertThrows(ELException.class, () -> c.convert("HOURS_X", TimeUnit.class));
        assertThrows(ELException.class, () -> c.convert(1, Date.class));
    }

    @Test
    void commaItemCodesMatchWholeItems() {
        // Items are split on commas and trimmed, and must match whole, so "A" is not found in
        // "AB,C". IN and NI look for the left value in the right list; null is not found, so NI is
        // true. CL and NC look for the right value in the left list.
        assertTrue(exp("IN", "B", " A, B "));
        assertFalse(exp("IN", "A", "AB,C"));
        assertTrue(exp("NI", null, "A,B"));
        assertTrue(exp("CL", "A , C", "C"));
        assertTrue(exp("NC", "A,B", "AB"));
    }

    @Test
    void rangeCodesAndTheirBounds() {
        // BL includes its bounds and coerces strings to numbers, and NB is true just above the
        // upper bound. BTU includes 100 and excludes 200. BT and NBT also order strings, and NBT
        // is false at the lower bound. An unknown code raises ELException, as does BL in the
        // five-argument form with null.
        assertTrue(exp("BL", "100", "100, 200"));
        assertTrue(exp("NB", 200.5, "100,200"));
        assertTrue(exp("BTU", 100, "100,200"));
        assertFalse(exp("BTU", 200, "100,200"));
        assertTrue(BooleanOperations.expOperation("BT", c, "b", "a,c", null));
        assertFalse(BooleanOperations.expOperation("NBT", c, 100, "100,200", null));
        assertThrows(ELException.class, () -> exp("XX", 1, "1,2"));
        assertThrows(ELException.class, () -> BooleanOperations.expOperation("BL", c, 1, "1,2", null));
    }

    @Test
    void dateCodesCompareCalendarDays() {
        // Time of day is ignored: BS and CS are both false when the two values fall on the same
        // day. BO holds when the day lies in the inclusive pair. BR with 3 is true two days back
        // and false three days back, where NR is true. BS with a null left value is false.
        LocalDate today = LocalDate.now();
        Date morning = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Timestamp evening = Timestamp.valueOf(today.atTime(23, 59));
        assertFalse(exp("BS", evening, morning));
        assertFalse(exp("CS", morning, today + " 23:59:00"));
        assertTrue(exp("BS", evening, today.minusDays(1).toString()));
        assertTrue(exp("BO", evening, today + "," + today));
        assertFalse(exp("BO", today.plusDays(1).toString(), today.minusDays(1) + "," + today));
        assertTrue(exp("BR", today.minusDays(2) + " 08:00", 3));
        assertFalse(exp("BR", today.minusDays(3).toString(), 3));
        assertTrue(exp("NR", today.minusDays(3).toString(), "3"));
        assertFalse(exp("BS", null, today.toString()));
    }
}
