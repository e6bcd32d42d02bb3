/*
 * A string literal, returned as it is.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.tree.Bindings;

import javax.el.ELContext;

public class AstString extends AstRightValue {

    private final String value;

    public AstString(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public Object eval(Bindings bindings, ELContext context) {
        return value;
    }

    @Override
    public void appendStructure(StringBuilder b, Bindings bindings) {
        // Single quotes mark the text as a literal, so the value abc writes as 'abc' and its
        // structure id differs from that of the identifier abc.
        b.append('\'').append(value).append('\'');
    }

    /** A literal adds no value to its log text. */
    @Override
    public void appendLogStructure(StringBuilder b, Bindings bindings, ELContext context) {
        appendStructure(b, bindings);
    }
}
