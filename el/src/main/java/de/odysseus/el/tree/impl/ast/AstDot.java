package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.pojo.EntryContextPojo;
import de.odysseus.el.tree.Bindings;
import de.odysseus.el.util.ELResolverUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads a property of its prefix's value. A prefix whose value is a List is an entry: its rows
 * are walked by AstBinary, which keeps, under AstNode.class, the list of entry levels (their
 * paths, outermost first) and, under EntryContextPojo.class, each level's rows by path.
 */
public class AstDot extends AstNode {

    private final AstNode prefix;
    private final String property;

    public AstDot(AstNode prefix, String property) {
        this.prefix = prefix;
        this.property = property;
    }

    public AstNode getPrefix() {
        return prefix;
    }

    public String getProperty() {
        return property;
    }

    private static List<String> entryLevels(ELContext context) {
        return ELResolverUtil.getOrPutContext(context, AstNode.class, ArrayList::new);
    }

    private static Map<String, EntryContextPojo> entryPojos(ELContext context) {
        return ELResolverUtil.getOrPutContext(context, EntryContextPojo.class, HashMap::new);
    }

    private static void register(ELContext context, String path) {
        List<String> levels = entryLevels(context);
        if (!levels.contains(path)) {
            levels.add(path);
        }
    }

    private Object read(ELContext context, Object base) {
        context.setPropertyResolved(false);
        return context.getELResolver().getValue(context, base, property);
    }

    /**
     * On an entry prefix: the property of the level's current row; else, while levels are walked,
     * null, and the prefix becomes one more level; else the property's values over all rows.
     */
    @Override
    public Object eval(Bindings bindings, ELContext context) {
        Object base = prefix.eval(bindings, context);
        if (base == null) {
            return null;
        } else if (!(base instanceof List)) {
            return read(context, base);
        }
        String path = prefix.getStructuralId(bindings);
        EntryContextPojo pojo = entryPojos(context).get(path);
        if (pojo != null && pojo.getEntryItem() != null) {
            return read(context, pojo.getEntryItem());
        } else if (!entryLevels(context).isEmpty()) {
            register(context, path);
            return null;
        }
        List<Object> values = new ArrayList<Object>();
        for (Object row : (List<?>) base) {
            values.add(read(context, row));
        }
        return values;
    }

    /**
     * With no path, registers the first prefix (from the root) whose value is a List as an entry
     * level and returns null. With a path, evaluates the node of this chain that has it, and keeps
     * and returns its rows; null when no node of the chain has that path.
     */
    @SuppressWarnings("unchecked")
    public EntryContextPojo markEntryAndSetContextEntryValue(Bindings bindings, ELContext context, String prefixStr) {
        LinkedList<AstNode> chain = new LinkedList<AstNode>();
        for (AstNode node = this; node instanceof AstDot; node = ((AstDot) node).prefix) {
            chain.addFirst(((AstDot) node).prefix);
        }
        if (prefixStr == null) {
            for (AstNode node : chain) {
                if (node.eval(bindings, context) instanceof List) {
                    register(context, node.getStructuralId(bindings));
                    break;
                }
            }
            return null;
        }
        chain.add(this);
        for (AstNode node : chain) {
            if (prefixStr.equals(node.getStructuralId(bindings))) {
                EntryContextPojo pojo = new EntryContextPojo((List<DynamicObject>) node.eval(bindings, context));
                entryPojos(context).put(prefixStr, pojo);
                return pojo;
            }
        }
        return null;
    }

    @Override
    public void appendStructure(StringBuilder b, Bindings bindings) {
        prefix.appendStructure(b, bindings);
        b.append('.').append(property);
    }

    @Override
    public int getCardinality() {
        return 1;
    }

    @Override
    public AstNode getChild(int i) {
        return i == 0 ? prefix : null;
    }
}
