// Stand-in for the host platform's type registry: loads a class by name once and keeps it.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class TypesContainer {

    private static final Map<String, Class<?>> types = new HashMap<String, Class<?>>();

    public static synchronized Class<?> getOrRegister(String className) throws ClassNotFoundException {
        Class<?> type = types.get(className);
        if (type == null) {
            type = Class.forName(className);
            types.put(className, type);
        }
        return type;
    }
}
