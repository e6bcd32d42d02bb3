package de.odysseus.el.misc;

/**
 * Coerces a value to a type by the expression language's rules.
 */
public interface TypeConverter {

    TypeConverter DEFAULT = new TypeConverterImpl();

    /**
     * Throws ELException when the coercion is not possible.
     */
    <T> T convert(Object value, Class<T> type);
}
