package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.tree.Bindings;
import de.odysseus.el.tree.Node;
import de.odysseus.el.util.ELResolverUtil;

import javax.el.ELContext;

/**
 * A node of the expression tree: it evaluates, and writes its structure text and its log text.
 */
public abstract class AstNode implements Node {

    public abstract Object eval(Bindings bindings, ELContext context);

    public abstract void appendStructure(StringBuilder b, Bindings bindings);

    /**
     * The structure text, followed by the value kept for this node in brackets, if any.
     */
    public void appendLogStructure(StringBuilder b, Bindings bindings, ELContext context) {
        appendStructure(b, bindings);
        Object logVal = ELResolverUtil.getLogValue(context, this);
        if (logVal != null) {
            b.append(String.format("[%s]", logVal));
        }
    }

    public String getStructuralId(Bindings bindings) {
        StringBuilder b = new StringBuilder();
        appendStructure(b, bindings);
        return b.toString();
    }

    public void setLogVal(Object val, ELContext context) {
        ELResolverUtil.setLogValue(context, this, val);
    }

    @Override
    public int getCardinality() {
        return 0;
    }

    @Override
    public AstNode getChild(int i) {
        return null;
    }
}
