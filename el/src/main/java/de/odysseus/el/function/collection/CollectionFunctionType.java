package de.odysseus.el.function.collection;

/**
 * The aggregate functions, which take the values of an entry field over all rows.
 */
public enum CollectionFunctionType {
    SUM, AVG, MAX, MIN, FIRST, COUNT;

    public static boolean isContain(String name) {
        for (CollectionFunctionType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
