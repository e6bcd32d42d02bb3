/*
 * Decides the comparisons of the expression language and of the condition editor's compare codes,
 * returning a Boolean. Ordering and equality first pick one type for both operands, numbers by the
 * precedence BigDecimal, Double, BigInteger, Long, then String, and coerce both with the
 * TypeConverter before comparing. The compare codes split their right operand into comma-separated
 * items and reuse ge, le and lt for ranges, or reduce both sides to calendar days for the date
 * codes. Every method is static and keeps no state.
 */
package de.odysseus.el.misc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELException;

/**
 * Comparisons by the expression language's rules, and the compare types of the condition editor,
 * with o1 the left value and o2 the right.
 */
public class BooleanOperations {

    /** The number type that both operands are coerced to, or null where neither is a number. */
    private static Class<?> numberType(Object o1, Object o2) {
        // BigDecimal wins over every other number type; Float or Double comes next, so a Double
        // against a BigInteger is compared as doubles.
        if (NumberOperations.either(o1, o2, BigDecimal.class)) {
            return BigDecimal.class;
        } else if (NumberOperations.either(o1, o2, Float.class, Double.class)) {
            return Double.class;
        } else if (NumberOperations.either(o1, o2, BigInteger.class)) {
            return BigInteger.class;
        } else if (NumberOperations.either(o1, o2, Byte.class, Short.class, Character.class, Integer.class, Long.class)) {
            // Character counts as a whole number here, so 'A' against 65 compares 65 with 65.
            return Long.class;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static int compare(TypeConverter converter, Object o1, Object o2) {
        Class<?> type = numberType(o1, o2);
        // Strings decide only when neither operand is a number: compare("10", 9) goes through Long
        // and finds 10 > 9, while compare("10", "9") compares text and finds "10" < "9".
        if (type == null && NumberOperations.either(o1, o2, String.class)) {
            type = String.class;
        }
        if (type != null) {
            // The conversion throws ELException when a text is not a number of the chosen type.
            return ((Comparable<Object>) converter.convert(o1, type)).compareTo(converter.convert(o2, type));
        } else if (o1 instanceof Comparable) {
            return ((Comparable<Object>) o1).compareTo(o2);
        } else if (o2 instanceof Comparable) {
            // Negated so that the sign still gives o1 against o2.
            return -((Comparable<Object>) o2).compareTo(o1);
        }
        throw new ELException("Cannot compare '" + o1 + "' and '" + o2 + "'");
    }

    public static Boolean lt(TypeConverter converter, Object o1, Object o2) {
        // The same reference, two nulls included, is never less, and a single null gives false
        // rather than an exception.
        return o1 != o2 && o1 != null && o2 != null && compare(converter, o1, o2) < 0;
    }

    public static Boolean gt(TypeConverter converter, Object o1, Object o2) {
        return o1 != o2 && o1 != null && o2 != null && compare(converter, o1, o2) > 0;
    }

    public static Boolean le(TypeConverter converter, Object o1, Object o2) {
        // Two nulls count as equal and pass; a single null fails.
        return o1 == o2 || o1 != null && o2 != null && compare(converter, o1, o2) <= 0;
    }

    public static Boolean ge(TypeConverter converter, Object o1, Object o2) {
        return o1 == o2 || o1 != null && o2 != null && compare(converter, o1, o2) >= 0;
    }

    public static Boolean eq(TypeConverter converter, Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        } else if (o1 == null || o2 == null) {
            return false;
        }
        Class<?> type = numberType(o1, o2);
        if (type == null) {
            // Without a number, Boolean comes before enum and enum before String, so an enum
            // constant against its name text converts the text to that enum; a text naming no
            // constant throws ELException.
            type = NumberOperations.either(o1, o2, Boolean.class) ? Boolean.class
                    : o1 instanceof Enum ? ((Enum<?>) o1).getDeclaringClass()
                    : o2 instanceof Enum ? ((Enum<?>) o2).getDeclaringClass()
                    : NumberOperations.either(o1, o2, String.class) ? String.class : null;
        }
        // Plain equals is left for other pairs, such as two Dates.
        return type == null ? o1.equals(o2) : converter.convert(o1, type).equals(converter.convert(o2, type));
    }

    public static Boolean ne(TypeConverter converter, Object o1, Object o2) {
        return !eq(converter, o1, o2);
    }

    public static Boolean like(TypeConverter converter, Object o1, Object o2) {
        // A null on either side becomes "" first, so like(null, "") is true and like(x, null) is
        // true for any x.
        return converter.convert(o1, String.class).contains(converter.convert(o2, String.class));
    }

    public static Boolean notlike(TypeConverter converter, Object o1, Object o2) {
        return !like(converter, o1, o2);
    }

    public static Boolean startsWith(TypeConverter converter, Object o1, Object o2) {
        return converter.convert(o1, String.class).startsWith(converter.convert(o2, String.class));
    }

    public static Boolean endsWith(TypeConverter converter, Object o1, Object o2) {
        return converter.convert(o1, String.class).endsWith(converter.convert(o2, String.class));
    }

    /**
     * IN/NI: o1 is one of o2's comma-separated items; CL/NC: o2 is one of o1's; BL/NB: o1 lies
     * between the two numbers in o2; BS/CS: o1's day is after/before o2's; BO: o1's day lies
     * between the two dates in o2; BR/NR: o1's day is later than o2 days before today; BTU/NBTU:
     * o1 lies between the two bounds in o2, the upper one left out. N* codes negate.
     */
    public static Boolean expOperation(String code, TypeConverter converter, Object o1, Object o2) {
        switch (code) {
        case "IN":
            // The match is on text: o1 5 with o2 "4, 5, 6" finds "5", but a Double 5.0 becomes
            // "5.0" and is not found.
            return items(converter, o2).contains(converter.convert(o1, String.class));
        case "NI":
            return !expOperation("IN", converter, o1, o2);
        case "CL":
            return items(converter, o1).contains(converter.convert(o2, String.class));
        case "NC":
            return !expOperation("CL", converter, o1, o2);
        case "BL":
            // o1 becomes a BigDecimal so that the text bounds are coerced to numbers: o1 "5" with
            // o2 "1, 10" gives 5 >= 1 and 5 <= 10, true, where text alone would put "5" after
            // "10".
            return between(converter, converter.convert(o1, BigDecimal.class), o2, true);
        case "NB":
            return !expOperation("BL", converter, o1, o2);
        case "BTU":
            // o1 is kept as it is, so a text o1 meets the bounds as text and a number o1 meets
            // them as numbers.
            return between(converter, o1, o2, false);
        case "NBTU":
            return !expOperation("BTU", converter, o1, o2);
        case "BS":
            // A null o1 gives false, and both sides are reduced to days, so times within the same
            // day make no difference.
            return o1 != null && day(o1).isAfter(day(o2));
        case "CS":
            return o1 != null && day(o1).isBefore(day(o2));
        case "BO":
            List<String> days = items(converter, o2);
            // Both end days are included: o1 passes unless its day lies before the first item of
            // o2 or after the second.
            return o1 != null && !day(o1).isBefore(day(days.get(0))) && !day(o1).isAfter(day(days.get(1)));
        case "BR":
            // o2 is a count of days: with 7, o1 passes when its day is after the day seven days
            // before today, which takes in today and later days.
            return o1 != null && day(o1).isAfter(LocalDate.now().minusDays(converter.convert(o2, Long.class)));
        case "NR":
            // Being the negation, NR is true for a null o1.
            return !expOperation("BR", converter, o1, o2);
        default:
            // Codes match case-sensitively, so "in" ends here as well.
            throw new ELException("Unknown compare type '" + code + "'");
        }
    }

    /**
     * BT/NBT: o1 is/isn't between the two bounds in o2, both included.
     */
    public static Boolean expOperation(String code, TypeConverter converter, Object o1, Object o2, ELContext context) {
        // Only BT and NBT are known to this form; the codes of the four-argument form throw here.
        switch (code) {
        case "BT":
            return between(converter, o1, o2, true);
        case "NBT":
            return !between(converter, o1, o2, true);
        default:
            throw new ELException("Unknown compare type '" + code + "'");
        }
    }

    private static List<String> items(TypeConverter converter, Object value) {
        // Trims the whole text and splits at commas with any whitespace around them: " 1 , 2 "
        // gives ["1", "2"], and an empty text gives one empty item.
        return Arrays.asList(converter.convert(value, String.class).trim().split("\\s*,\\s*"));
    }

    private static boolean between(TypeConverter converter, Object value, Object range, boolean upperIncluded) {
        List<String> bounds = items(converter, range);
        // The bounds stay text, so ge, le and lt choose the type from value: a number value
        // coerces them to numbers, a text value compares text.
        return ge(converter, value, bounds.get(0))
                && (upperIncluded ? le(converter, value, bounds.get(1)) : lt(converter, value, bounds.get(1)));
    }

    /** The calendar day of a Date, or of a text that starts yyyy-MM-dd. */
    private static LocalDate day(Object value) {
        if (value instanceof Date) {
            // A Date is read in the system default time zone, so the same instant can give
            // different days under different zones.
            return Instant.ofEpochMilli(((Date) value).getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
        }
        // Only the first ten characters are parsed, so a date-time text keeps just its ISO
        // yyyy-MM-dd day; a shorter or other-formatted text throws.
        return LocalDate.parse(value.toString().trim().substring(0, 10));
    }
}
