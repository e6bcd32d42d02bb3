/*
 * Builds the fixtures the el tests share and runs one worked example. context wires a composite
 * resolver and supplies WFFunctionMapper for function calls. The resolver looks up top-level names
 * in the given map, then resolves map keys, list indexes and bean properties. path turns a dotted
 * string into an identifier wrapped in dot nodes. row fills a DynamicObject from alternating name
 * and value arguments. main evaluates one tree, writes its log text and converts it to a condition
 * list.
 */
package de.odysseus.el;

import de.odysseus.el.context.WFFunctionMapper;
import de.odysseus.el.misc.TypeConverter;
import de.odysseus.el.tree.Bindings;
import de.odysseus.el.tree.impl.ast.AstBinary;
import de.odysseus.el.tree.impl.ast.AstDot;
import de.odysseus.el.tree.impl.ast.AstIdentifier;
import de.odysseus.el.tree.impl.ast.AstNested;
import de.odysseus.el.tree.impl.ast.AstNode;
import de.odysseus.el.tree.impl.ast.AstNumber;
import de.odysseus.el.tree.impl.ast.AstString;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.el.BeanELResolver;
import javax.el.BeanNameELResolver;
import javax.el.BeanNameResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.VariableMapper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Example, kept beside the tests: a condition over a bill with entry rows is evaluated, and its
 * result, log text and condition list are printed. The tests make their context and trees here too.
 */
public class ElExample {

    /** The caller's context: the variables by name, maps, lists and beans, and the functions. */
    public static ELContext context(final Map<String, Object> variables) {
        // CompositeELResolver tries its resolvers in the order they are added. The bean-name
        // resolver comes first, so a top-level name present in the variables map is answered from
        // that map before the generic map, list and bean resolvers see it.
        final CompositeELResolver resolver = new CompositeELResolver();
        resolver.add(new BeanNameELResolver(new BeanNameResolver() {
            @Override
            public boolean isNameResolved(String name) {
                // containsKey is used rather than a null check, so a name mapped to null still
                // counts as resolved.
                return variables.containsKey(name);
            }

            @Override
            public Object getBean(String name) {
                return variables.get(name);
            }
        }));
        resolver.add(new MapELResolver());
        resolver.add(new ListELResolver());
        resolver.add(new BeanELResolver());
        final FunctionMapper functions = new WFFunctionMapper();
        return new ELContext() {
            @Override
            public ELResolver getELResolver() {
                return resolver;
            }

            @Override
            public FunctionMapper getFunctionMapper() {
                return functions;
            }

            @Override
            public VariableMapper getVariableMapper() {
                return null;
            }
        };
    }

    /** a.b.c as an identifier and its dots. */
    public static AstNode path(String path) {
        // split takes a regular expression, so the dot is escaped. "bill.entry.qty" gives an
        // identifier for bill, wrapped by a dot for entry and then by a dot for qty. The outermost
        // node is the last name.
        String[] names = path.split("\\.");
        AstNode node = new AstIdentifier(names[0]);
        for (int i = 1; i < names.length; i++) {
            node = new AstDot(node, names[i]);
        }
        return node;
    }

    /** A data row from name, value pairs. */
    public static DynamicObject row(Object... pairs) {
        DynamicObject row = new DynamicObject();
        // Arguments must come as name, value pairs, read two at a time with the name first and
        // cast to String.
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    public static void main(String[] args) {
        // The entry rows have qty 3 and 8, so the left comparison holds through the second row.
        // Amount 150 lies in 100..200 and status B is among A,B, so the bracketed OR holds as
        // well.
        DynamicObject bill = row("amount", new BigDecimal("150"), "status", "B",
                "entry", Arrays.asList(row("qty", 3), row("qty", 8)));
        // bill.entry.qty > 5 && (bill.amount BL '100,200' || bill.status IN 'A,B')
        AstNode root = new AstBinary(new AstBinary(path("bill.entry.qty"), new AstNumber(5), AstBinary.GT),
                new AstNested(new AstBinary(new AstBinary(path("bill.amount"), new AstString("100,200"), AstBinary.BL),
                        new AstBinary(path("bill.status"), new AstString("A,B"), AstBinary.CBL), AstBinary.OR)),
                AstBinary.AND);
        Bindings bindings = new Bindings(TypeConverter.DEFAULT);
        ELContext context = context(Collections.<String, Object>singletonMap("bill", bill));
        System.out.println("result: " + root.eval(bindings, context));
        StringBuilder log = new StringBuilder();
        // The same bindings and context are passed to eval and to appendLogStructure, so both read
        // the same bill.
        root.appendLogStructure(log, bindings, context);
        System.out.println("log: " + log);
        List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>();
        // The conversion takes only the tree and the lists, not the context.
        ConditionsConversion.createConditionItem(root, new LinkedList<String>(), new LinkedList<String>(), conditions);
        System.out.println("conditions: " + conditions);
    }
}
