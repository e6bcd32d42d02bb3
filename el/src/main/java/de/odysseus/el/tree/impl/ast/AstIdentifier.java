/*
 * Evaluates a bare name through the context's ELResolver with a null base, and writes the name
 * itself as structure text.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.tree.Bindings;

import javax.el.ELContext;
import javax.el.PropertyNotFoundException;

public class AstIdentifier extends AstNode {

    private final String name;

    public AstIdentifier(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public Object eval(Bindings bindings, ELContext context) {
        // Cleared first so that a flag left by an earlier resolution cannot pass for this one.
        context.setPropertyResolved(false);
        Object value = context.getELResolver().getValue(context, null, name);
        // A null value is accepted when a resolver claimed the name; only an unclaimed name
        // throws.
        if (!context.isPropertyResolved()) {
            throw new PropertyNotFoundException("Cannot resolve identifier '" + name + "'");
        }
        return value;
    }

    @Override
    public void appendStructure(StringBuilder b, Bindings bindings) {
        b.append(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
