/*
 * Wraps a child expression in brackets: the value is the child's, and both the structure and the
 * log text surround the child's text with parentheses.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.tree.Bindings;

import javax.el.ELContext;

/**
 * An expression in brackets.
 */
public class AstNested extends AstRightValue {

    private final AstNode child;

    public AstNested(AstNode child) {
        this.child = child;
    }

    @Override
    public Object eval(Bindings bindings, ELContext context) {
        return child.eval(bindings, context);
    }

    @Override
    public void appendStructure(StringBuilder b, Bindings bindings) {
        b.append('(');
        child.appendStructure(b, bindings);
        b.append(')');
    }

    /**
     * A value kept for this node itself is not written; only the child's kept values appear, as in
     * (a[3]).
     */
    @Override
    public void appendLogStructure(StringBuilder b, Bindings bindings, ELContext context) {
        b.append('(');
        child.appendLogStructure(b, bindings, context);
        b.append(')');
    }

    @Override
    public int getCardinality() {
        return 1;
    }

    @Override
    public AstNode getChild(int i) {
        return i == 0 ? child : null;
    }
}
