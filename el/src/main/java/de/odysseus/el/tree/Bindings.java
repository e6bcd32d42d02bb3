package de.odysseus.el.tree;

import de.odysseus.el.misc.TypeConverter;

/**
 * Handed to every node's evaluation; coerces values with the converter it is made with.
 */
public class Bindings implements TypeConverter {

    private final TypeConverter converter;

    public Bindings(TypeConverter converter) {
        this.converter = converter;
    }

    @Override
    public <T> T convert(Object value, Class<T> type) {
        return converter.convert(value, type);
    }
}
