/*
 * Holds the argument nodes of a call, evaluates them in order into a list, and writes them as a
 * bracketed, comma-separated text.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.tree.Bindings;

import java.util.ArrayList;
import java.util.List;

import javax.el.ELContext;

/**
 * The arguments of a function call.
 */
public class AstParameters extends AstRightValue {

    private final List<AstNode> nodes;

    public AstParameters(List<AstNode> nodes) {
        this.nodes = nodes;
    }

    public List<AstNode> getNodes() {
        return nodes;
    }

    /** The arguments' values, in order. */
    @Override
    public List<Object> eval(Bindings bindings, ELContext context) {
        // Every argument is evaluated left to right, and null values stay in the list, so
        // positions match the nodes.
        List<Object> values = new ArrayList<Object>();
        for (AstNode node : nodes) {
            values.add(node.eval(bindings, context));
        }
        return values;
    }

    @Override
    public void appendStructure(StringBuilder b, Bindings bindings) {
        b.append('(');
        for (int i = 0; i < nodes.size(); i++) {
            // No separator goes before the first: a and 'x' write as (a, 'x'), and no arguments as
            // ().
            b.append(i == 0 ? "" : ", ");
            nodes.get(i).appendStructure(b, bindings);
        }
        b.append(')');
    }

    @Override
    public int getCardinality() {
        return nodes.size();
    }

    @Override
    public AstNode getChild(int i) {
        // An index out of range gives null rather than an exception.
        return i >= 0 && i < nodes.size() ? nodes.get(i) : null;
    }
}
