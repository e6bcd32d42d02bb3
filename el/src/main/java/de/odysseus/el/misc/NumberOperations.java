/*
 * Carries out the arithmetic operators on two untyped operands, coercing both through the
 * TypeConverter to one type chosen from their classes. add, sub and mul go through apply, which
 * picks BigDecimal, Double, BigInteger or Long and runs the matching operator; div and mod choose
 * their types themselves. No state is kept.
 */
package de.odysseus.el.misc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.function.BinaryOperator;
import java.util.function.DoubleBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Arithmetic by the expression language's rules: both operands null give 0, a null operand
 * counts as 0, and the operands' types choose BigDecimal, Double, BigInteger or Long.
 */
public class NumberOperations {

    /**
     * True when o1 or o2 is an instance of any listed type; null matches none.
     */
    static boolean either(Object o1, Object o2, Class<?>... types) {
        for (Class<?> type : types) {
            if (type.isInstance(o1) || type.isInstance(o2)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFloating(Object o1, Object o2) {
        return either(o1, o2, Float.class, Double.class) || isDotEe(o1) || isDotEe(o2);
    }

    /**
     * A text with a dot or an exponent letter counts as floating, so "1.5" + 2 gives the Double
     * 3.5 while "12" + 2 gives the Long 14.
     */
    private static boolean isDotEe(Object o) {
        return o instanceof String && ((String) o).matches(".*[.eE].*");
    }

    private static Number apply(TypeConverter converter, Object o1, Object o2, BinaryOperator<BigDecimal> decimal,
            BinaryOperator<BigInteger> integer, DoubleBinaryOperator floating, LongBinaryOperator whole) {
        if (o1 == null && o2 == null) {
            return 0L;
        }
        boolean big = either(o1, o2, BigInteger.class);
        // A floating operand together with a BigInteger goes to BigDecimal, so neither the
        // fraction nor the large value is lost.
        if (either(o1, o2, BigDecimal.class) || isFloating(o1, o2) && big) {
            return decimal.apply(converter.convert(o1, BigDecimal.class), converter.convert(o2, BigDecimal.class));
        } else if (isFloating(o1, o2)) {
            return floating.applyAsDouble(converter.convert(o1, Double.class), converter.convert(o2, Double.class));
        } else if (big) {
            return integer.apply(converter.convert(o1, BigInteger.class), converter.convert(o2, BigInteger.class));
        }
        // Long arithmetic wraps on overflow; a single null operand becomes 0 through the
        // converter, so sub(null, 3) gives -3.
        return whole.applyAsLong(converter.convert(o1, Long.class), converter.convert(o2, Long.class));
    }

    public static Number add(TypeConverter converter, Object o1, Object o2) {
        return apply(converter, o1, o2, BigDecimal::add, BigInteger::add, Double::sum, Long::sum);
    }

    public static Number sub(TypeConverter converter, Object o1, Object o2) {
        return apply(converter, o1, o2, BigDecimal::subtract, BigInteger::subtract, (a, b) -> a - b, (a, b) -> a - b);
    }

    public static Number mul(TypeConverter converter, Object o1, Object o2) {
        return apply(converter, o1, o2, BigDecimal::multiply, BigInteger::multiply, (a, b) -> a * b, (a, b) -> a * b);
    }

    public static Number div(TypeConverter converter, Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return 0L;
        } else if (either(o1, o2, BigDecimal.class, BigInteger.class)) {
            // The quotient keeps the dividend's scale, rounded half up: BigInteger 7 by 2 gives
            // the BigDecimal 4, not 3.5; a zero divisor throws ArithmeticException.
            return converter.convert(o1, BigDecimal.class).divide(converter.convert(o2, BigDecimal.class), RoundingMode.HALF_UP);
        }
        // Every other pair, integers included, divides as doubles: 7 by 2 gives 3.5, and a zero
        // divisor gives Infinity or NaN.
        return converter.convert(o1, Double.class) / converter.convert(o2, Double.class);
    }

    public static Number mod(TypeConverter converter, Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return 0L;
        } else if (either(o1, o2, BigDecimal.class) || isFloating(o1, o2)) {
            // BigDecimal operands are taken as doubles on this path.
            return converter.convert(o1, Double.class) % converter.convert(o2, Double.class);
        } else if (either(o1, o2, BigInteger.class)) {
            return converter.convert(o1, BigInteger.class).remainder(converter.convert(o2, BigInteger.class));
        }
        // A zero divisor throws ArithmeticException here and on the BigInteger path.
        return converter.convert(o1, Long.class) % converter.convert(o2, Long.class);
    }
}
