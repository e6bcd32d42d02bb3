/*
 * Evaluates a function call by resolving the name through the context's FunctionMapper, evaluating
 * all arguments, and invoking the resolved static method with two values: the list of the
 * arguments after the first, and the first argument coerced to the method's second parameter type.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.tree.Bindings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.el.ELContext;
import javax.el.ELException;

/**
 * Calls the static method that the context's FunctionMapper gives for its name, with the List
 * of the arguments after the first, and the first argument's value.
 */
public class AstFunction extends AstRightValue {

    private final String name;
    private final AstParameters parameters;

    public AstFunction(String name, AstParameters parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public AstParameters getParameters() {
        return parameters;
    }

    @Override
    public Object eval(Bindings bindings, ELContext context) {
        // The empty prefix means only the bare name is looked up.
        Method method = context.getFunctionMapper().resolveFunction("", name);
        if (method == null) {
            throw new ELException("Could not resolve function '" + name + "'");
        }
        List<Object> args = parameters.eval(bindings, context);
        // Needs at least one argument and a method with at least two parameters: f(a, b, c) calls
        // the method with [b, c] and a, a converted by the Bindings.
        Object value = bindings.convert(args.get(0), method.getParameterTypes()[1]);
        try {
            // The receiver is null because the method is invoked as static.
            return method.invoke(null, args.subList(1, args.size()), value);
        } catch (InvocationTargetException e) {
            // The function's own exception becomes the cause, without the reflection wrapper.
            throw new ELException("Error calling function '" + name + "'", e.getCause());
        } catch (IllegalAccessException e) {
            throw new ELException(e);
        }
    }

    @Override
    public void appendStructure(StringBuilder b, Bindings bindings) {
        b.append(name);
        parameters.appendStructure(b, bindings);
    }

    @Override
    public int getCardinality() {
        return 1;
    }

    @Override
    public AstNode getChild(int i) {
        return i == 0 ? parameters : null;
    }
}
