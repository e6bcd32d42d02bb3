/*
 * Evaluates the unary operators: ! coerces its child's value to Boolean and negates it, while
 * empty and notempty test the value for null, "", or an empty collection, map or array. The child
 * is evaluated once per call.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.tree.Bindings;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import javax.el.ELContext;

public class AstUnary extends AstRightValue {

    public enum Operator {
        EMPTY, NOTEMPTY, NOT;

        /** empty, notempty and !, the names that ConditionsConversion reads. */
        @Override
        public String toString() {
            return this == NOT ? "!" : name().toLowerCase();
        }
    }

    private final AstNode child;
    private final Operator operator;

    public AstUnary(AstNode child, Operator operator) {
        this.child = child;
        this.operator = operator;
    }

    public Operator getOperator() {
        return operator;
    }

    @Override
    public Object eval(Bindings bindings, ELContext context) {
        Object value = child.eval(bindings, context);
        if (operator == Operator.NOT) {
            // Coerced by the TypeConverter's rules: null and "" give false, so !null is true;
            // "TRUE" gives true, so !"TRUE" is false; a number throws ELException.
            return !bindings.convert(value, Boolean.class);
        }
        // A text of spaces is not empty; the class is read only for a non-null value, since null
        // ends the check first.
        boolean empty = value == null || "".equals(value)
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value.getClass().isArray() && Array.getLength(value) == 0;
        return operator == Operator.EMPTY ? empty : !empty;
    }

    @Override
    public void appendStructure(StringBuilder b, Bindings bindings) {
        // Only the word operators get a space after them: empty x, but !x.
        b.append(operator).append(operator == Operator.NOT ? "" : " ");
        child.appendStructure(b, bindings);
    }

    @Override
    public void appendLogStructure(StringBuilder b, Bindings bindings, ELContext context) {
        // Same text as appendStructure, but with the child's kept values; this node's own kept
        // value is not written.
        b.append(operator).append(operator == Operator.NOT ? "" : " ");
        child.appendLogStructure(b, bindings, context);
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
