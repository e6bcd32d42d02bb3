/*
 * Implements the TypeConverter with one decision tree keyed on the target type: String, Boolean,
 * Character, the number types, enums, then any other class. Within each branch, null and "" are
 * handled first, then the value's own type; a value that no branch accepts falls through to the
 * ELException at the end. number() does the conversions between number classes.
 */
package de.odysseus.el.misc;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.el.ELException;

/**
 * The expression language's coercion rules: to String, Boolean, Character, each number type and
 * enums; any other type takes an instance of itself, null, or "" as null.
 */
public class TypeConverterImpl implements TypeConverter {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T convert(Object value, Class<T> type) {
        return (T) coerce(value, type);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object coerce(Object value, Class<?> type) {
        // null and "" both count as no value for every target except String.
        boolean none = value == null || "".equals(value);
        if (type == String.class) {
            // An enum becomes its name(), whatever its toString returns; null becomes "".
            return value == null ? "" : value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        } else if (type == Boolean.class) {
            if (none) {
                return Boolean.FALSE;
            } else if (value instanceof Boolean) {
                return value;
            } else if (value instanceof String) {
                // Only "true", in any case, gives true, so "yes" or "1" give false; a Number value
                // falls through to the exception.
                return Boolean.valueOf((String) value);
            }
        } else if (type == Character.class) {
            if (none) {
                return Character.valueOf((char) 0);
            } else if (value instanceof Character) {
                return value;
            } else if (value instanceof Number) {
                // The number's low 16 bits become the character code: 65 gives 'A'.
                return Character.valueOf((char) ((Number) value).shortValue());
            } else if (value instanceof String) {
                return Character.valueOf(((String) value).charAt(0));
            }
        } else if (Number.class.isAssignableFrom(type)) {
            if (none) {
                // No value becomes zero of the target type, such as 0L for Long or 0.0 for Double.
                return number(0L, type);
            } else if (value instanceof Character) {
                return number((long) (Character) value, type);
            } else if (value instanceof Number) {
                return number((Number) value, type);
            } else if (value instanceof String) {
                try {
                    // Uses the target's String constructor, so "12" to Long gives 12; a bad text
                    // surfaces as an InvocationTargetException, is caught, and ends in the
                    // ELException below, as does Number itself, which has no such constructor.
                    return type.getConstructor(String.class).newInstance(value);
                } catch (ReflectiveOperationException e) {
                    // not a number of that type
                }
            }
        } else if (type.isEnum()) {
            if (none) {
                return null;
            } else if (type.isInstance(value)) {
                return value;
            } else if (value instanceof String) {
                try {
                    // The text must equal a constant's name exactly, case included.
                    return Enum.valueOf((Class) type, (String) value);
                } catch (IllegalArgumentException e) {
                    // no constant of that name
                }
            }
        } else if (value == null || type.isInstance(value)) {
            // For any other class a null value comes back as null.
            return value;
        } else if (none) {
            return null;
        }
        throw new ELException("Cannot coerce '" + value + "' of " + value.getClass() + " to " + type);
    }

    private static Object number(Number value, Class<?> type) {
        if (type == BigDecimal.class) {
            // Going through toString keeps the decimal text, so the Double 0.1 becomes 0.1 and not
            // its binary expansion.
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
        } else if (type == BigInteger.class) {
            // A BigDecimal loses its fraction without rounding: 2.9 gives 2.
            return value instanceof BigInteger ? value : value instanceof BigDecimal
                    ? ((BigDecimal) value).toBigInteger() : BigInteger.valueOf(value.longValue());
        } else if (type == Double.class) {
            return value.doubleValue();
        } else if (type == Float.class) {
            return value.floatValue();
        } else if (type == Long.class) {
            // These narrowing steps follow Java's primitive conversions: 2.9 as Long gives 2, and
            // 300 as Byte gives 44.
            return value.longValue();
        } else if (type == Integer.class) {
            return value.intValue();
        } else if (type == Short.class) {
            return value.shortValue();
        } else if (type == Byte.class) {
            return value.byteValue();
        }
        // Other Number classes, such as AtomicLong, end here.
        throw new ELException("Cannot coerce '" + value + "' to " + type);
    }
}
