package de.odysseus.el.util;

import de.odysseus.el.tree.impl.ast.AstNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.el.ELContext;

/**
 * Keeps, in the context, the structure text of the operand that is being evaluated and the
 * values that nodes keep for the log text.
 */
public class ELResolverUtil {

    private static final String CURRENT_PROP = "currentProp";

    /** The context's entry under key, made by empty where it is missing. */
    @SuppressWarnings("unchecked")
    public static <T> T getOrPutContext(ELContext context, Class<?> key, Supplier<T> empty) {
        Object value = context.getContext(key);
        if (value == null) {
            value = empty.get();
            context.putContext(key, value);
        }
        return (T) value;
    }

    private static Map<Object, Object> values(ELContext context) {
        return getOrPutContext(context, ELResolverUtil.class, HashMap::new);
    }

    public static void setCurrentProp(String prop, ELContext context) {
        values(context).put(CURRENT_PROP, prop);
    }

    public static void clearCurrentProp(ELContext context) {
        values(context).remove(CURRENT_PROP);
    }

    public static void setLogValue(ELContext context, AstNode node, Object value) {
        values(context).put(node, value);
    }

    public static Object getLogValue(ELContext context, AstNode node) {
        return values(context).get(node);
    }
}
