/*
 * Tests that WFFunctionMapper resolves its named functions and returns null for others. It also
 * checks that threads racing on a freshly emptied function map all get a method. Further cases
 * show formatting and aggregate functions evaluating inside expressions, including over entry
 * rows. The helpers build a bill with a fixed date, status and amount plus a caller-chosen list of
 * entry rows. They wrap it in the context from ElExample and evaluate a tree against it.
 */
package de.odysseus.el.context;

import static de.odysseus.el.ElExample.path;
import static de.odysseus.el.ElExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.odysseus.el.ElExample;
import de.odysseus.el.misc.TypeConverter;
import de.odysseus.el.tree.Bindings;
import de.odysseus.el.tree.impl.ast.AstBinary;
import de.odysseus.el.tree.impl.ast.AstFunction;
import de.odysseus.el.tree.impl.ast.AstNode;
import de.odysseus.el.tree.impl.ast.AstNumber;
import de.odysseus.el.tree.impl.ast.AstParameters;
import de.odysseus.el.tree.impl.ast.AstString;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.el.ELContext;
import javax.el.ELException;

import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.Test;

class WFFunctionMapperTest {

    private final Bindings bindings = new Bindings(TypeConverter.DEFAULT);

    private static Date date(String day) {
        // Midnight of the given day in the system default zone, converted to a Date.
        return Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static AstFunction function(String name, AstNode... arguments) {
        // A function node takes all its arguments as one parameters node.
        return new AstFunction(name, new AstParameters(Arrays.asList(arguments)));
    }

    private static ELContext context(DynamicObject... entry) {
        // Every test starts from the same bill and only the entry rows vary. A call with no rows
        // gives an empty entry list.
        DynamicObject bill = row("date", date("2026-12-18"), "status", "B", "amount", new BigDecimal("1234.5"),
                "entry", Arrays.asList(entry));
        return ElExample.context(Collections.<String, Object>singletonMap("bill", bill));
    }

    private Object eval(AstNode root, DynamicObject... entry) {
        return root.eval(bindings, context(entry));
    }

    @Test
    void resolvesTheTenFunctions() {
        WFFunctionMapper mapper = new WFFunctionMapper();
        for (String name : Arrays.asList("absenum", "amountdateformat", "standardformat", "dateformat",
                "sum", "avg", "max", "min", "first", "count")) {
            // Each name is looked up with an empty prefix. On failure, the assertion message names
            // the function that was not found.
            assertNotNull(mapper.resolveFunction("", name), name);
        }
        // An unknown name yields null rather than an exception. The ELException in
        // unknownFunctionIsAnError comes from evaluating the call.
        assertNull(mapper.resolveFunction("", "nosuch"));
    }

    @Test
    void threadsResolvingWhileTheMapIsFilledAllFindTheFunction() throws Exception {
        // The private static map "functions" is replaced through reflection with an empty HashMap
        // each round. Each round's lookups therefore start from an empty map.
        Field functions = WFFunctionMapper.class.getDeclaredField("functions");
        functions.setAccessible(true);
        for (int round = 0; round < 100; round++) {
            functions.set(null, new HashMap<String, Method>());
            List<Future<Method>> found = new ArrayList<Future<Method>>();
            // The latch holds all eight tasks at await until countDown, so their lookups start
            // together and contend on the shared map.
            CountDownLatch start = new CountDownLatch(1);
            ExecutorService threads = Executors.newFixedThreadPool(8);
            for (int i = 0; i < 8; i++) {
                found.add(threads.submit(() -> {
                    start.await();
                    return new WFFunctionMapper().resolveFunction("", "count");
                }));
            }
            start.countDown();
            // shutdown lets the submitted tasks finish. get then waits for each one and rethrows
            // any failure inside a task as an ExecutionException, failing the test.
            threads.shutdown();
            for (Future<Method> method : found) {
                // Every thread in every one of the 100 rounds must get a method. The round number
                // in the message tells which round lost.
                assertNotNull(method.get(), "round " + round);
            }
        }
    }

    @Test
    void formattingFunctionsEvaluate() {
        AstNode root = new AstBinary(function("dateformat", path("bill.date"), new AstString("yyyy-MM-dd")),
                new AstString("2026-12-18"), AstBinary.EQ);
        ELContext context = context();
        assertEquals(true, root.eval(bindings, context));
        StringBuilder log = new StringBuilder();
        root.appendLogStructure(log, bindings, context);
        // The log text shows each call as source followed by its value in brackets. The comparison
        // shows as its operands followed by its result in brackets.
        assertEquals("dateformat(bill.date, 'yyyy-MM-dd')[2026-12-18] == '2026-12-18'[true]", log.toString());
        assertEquals("Audited", eval(function("absenum", path("bill.status"), new AstString("A:Draft,B:Audited"))));
        assertEquals("1234.50", eval(function("amountdateformat", path("bill.amount"), new AstNumber(2))));
        // With amount 1234.5, amountdateformat with 2 pads to two decimals without grouping,
        // giving 1234.50. standardformat adds a thousands separator, giving 1,234.50.
        assertEquals("1,234.50", eval(function("standardformat", path("bill.amount"))));
    }

    @Test
    void aggregateFunctionsTakeTheValuesOfAllRows() {
        DynamicObject[] rows = { row("qty", 4), row("qty", 6) };
        // The path through entry yields the qty of every row, 4 and 6. Their sum is 10, which is
        // greater than 9.
        assertEquals(true, eval(new AstBinary(function("sum", path("bill.entry.qty")), new AstNumber(9), AstBinary.GT), rows));
        // avg comes back as a BigDecimal: 10 over 2 rows is 5. max, min and first return the row
        // value as an Integer, and count returns the number of rows.
        assertEquals(new BigDecimal("5"), eval(function("avg", path("bill.entry.qty")), rows));
        assertEquals(6, eval(function("max", path("bill.entry.qty")), rows));
        assertEquals(4, eval(function("min", path("bill.entry.qty")), rows));
        assertEquals(4, eval(function("first", path("bill.entry.qty")), rows));
        assertEquals(2, eval(function("count", path("bill.entry.qty")), rows));
    }

    @Test
    void functionOverAnEntryFieldWalksTheRows() {
        AstNode root = new AstBinary(function("dateformat", path("bill.entry.date"), new AstString("yyyy")),
                new AstString("2025"), AstBinary.EQ);
        // Here dateformat is applied row by row, and the comparison holds if any row matches. One
        // row whose year equals the literal is enough. With only the other row, the result is
        // false.
        assertEquals(true, eval(root, row("date", date("2026-01-02")), row("date", date("2025-06-30"))));
        assertEquals(false, eval(root, row("date", date("2026-01-02"))));
    }

    @Test
    void unknownFunctionIsAnError() {
        // Resolution gives null for this name, and evaluating the call then fails with
        // ELException.
        assertThrows(ELException.class, () -> eval(function("nosuch", path("bill.amount"))));
    }
}
