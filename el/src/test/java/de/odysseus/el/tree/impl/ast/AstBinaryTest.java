/*
 * Tests AstBinary and AstUnary evaluation, short-circuit logic, and the structural and log text.
 * Each table case builds a binary node from two literals and compares eval with the expected
 * value. The context holds one bill with amount 150 and status A, reached through path nodes.
 */
package de.odysseus.el.tree.impl.ast;

import static de.odysseus.el.ElExample.path;
import static de.odysseus.el.ElExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.odysseus.el.ElExample;
import de.odysseus.el.misc.TypeConverter;
import de.odysseus.el.tree.Bindings;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collections;

import javax.el.ELContext;
import javax.el.PropertyNotFoundException;

import org.junit.jupiter.api.Test;

class AstBinaryTest {

    private final Bindings bindings = new Bindings(TypeConverter.DEFAULT);

    private final ELContext context = ElExample.context(Collections.<String, Object>singletonMap("bill",
            row("amount", new BigDecimal("150"), "status", "A")));

    private static AstNode literal(Object value) {
        // Numbers become number nodes and anything else is cast to String. The case table holds
        // only numbers and strings.
        return value instanceof Number ? new AstNumber((Number) value) : new AstString((String) value);
    }

    @Test
    void everyOperatorEvaluatesOnPlainValues() {
        LocalDate today = LocalDate.now();
        // Each row is operator, left, right and expected result. Integer arithmetic yields a Long
        // except division, which yields a Double (7/5 is 1.4). EQ treats 7 and 7.0 as equal. BT
        // includes 200 and BTU excludes it, and the NOT forms invert both. BR with today and 3,
        // and NR five days back with 3, are true.
        Object[][] cases = {
            { AstBinary.ADD, 7, 5, 12L }, { AstBinary.SUB, 7, 5, 2L }, { AstBinary.MUL, 7, 5, 35L },
            { AstBinary.DIV, 7, 5, 1.4 }, { AstBinary.MOD, 7, 5, 2L },
            { AstBinary.EQ, 7, 7.0, true }, { AstBinary.NE, 7, 5, true }, { AstBinary.LT, 5, 7, true },
            { AstBinary.GT, 5, 7, false }, { AstBinary.LE, 7, 7, true }, { AstBinary.GE, 5, 7, false },
            { AstBinary.LK, "abcd", "bc", true }, { AstBinary.NL, "abcd", "bc", false },
            { AstBinary.SW, "abcd", "ab", true }, { AstBinary.EW, "abcd", "ab", false },
            { AstBinary.CBL, "B", "A,B", true }, { AstBinary.CNB, "B", "A,B", false },
            { AstBinary.CLK, "A,B", "B", true }, { AstBinary.CNL, "A,B", "B", false },
            { AstBinary.BL, 150, "100,200", true }, { AstBinary.NB, 150, "100,200", false },
            { AstBinary.BS, "2026-12-18", "2026-12-17", true }, { AstBinary.CS, "2026-12-18", "2026-12-17", false },
            { AstBinary.BO, "2026-12-18", "2026-12-01,2026-12-31", true },
            { AstBinary.BR, today.toString(), 3, true }, { AstBinary.NR, today.minusDays(5).toString(), 3, true },
            { AstBinary.BT, 200, "100,200", true }, { AstBinary.NOTBT, 200, "100,200", false },
            { AstBinary.BTU, 200, "100,200", false }, { AstBinary.NOTBTU, 200, "100,200", true },
        };
        for (Object[] c : cases) {
            AstBinary root = new AstBinary(literal(c[1]), literal(c[2]), (AstBinary.Operator) c[0]);
            // The structural id serves as the failure message, naming which case failed.
            assertEquals(c[3], root.eval(bindings, context), root.getStructuralId(bindings));
        }
        // A path operand is resolved through the context first, so the bill's amount 150 is tested
        // against 100..200.
        assertEquals(true, new AstBinary(path("bill.amount"), literal("100,200"), AstBinary.BL).eval(bindings, context));
    }

    @Test
    void andOrEvaluateTheRightSideOnlyWhenNeeded() {
        AstNode yes = new AstBinary(literal(2), literal(1), AstBinary.GT);
        AstNode no = new AstBinary(literal(1), literal(2), AstBinary.GT);
        // The name missing is not among the variables, so evaluating it raises
        // PropertyNotFoundException. The first two assertions pass only because AND with a false
        // left side and OR with a true left side never evaluate the right side. The last assertion
        // shows the right side is evaluated when the left side does not decide.
        AstNode missing = new AstIdentifier("missing");
        assertEquals(false, new AstBinary(no, missing, AstBinary.AND).eval(bindings, context));
        assertEquals(true, new AstBinary(yes, missing, AstBinary.OR).eval(bindings, context));
        assertEquals(true, new AstBinary(yes, yes, AstBinary.AND).eval(bindings, context));
        assertEquals(false, new AstBinary(no, no, AstBinary.OR).eval(bindings, context));
        assertThrows(PropertyNotFoundException.class, () -> new AstBinary(yes, missing, AstBinary.AND).eval(bindings, context));
    }

    @Test
    void structureAndLogTextShowTheExpressionAndItsValues() {
        AstNode root = new AstBinary(new AstNested(new AstBinary(path("bill.amount"), literal(100), AstBinary.GT)),
                new AstUnary(new AstUnary(path("bill.status"), AstUnary.Operator.EMPTY), AstUnary.Operator.NOT), AstBinary.AND);
        assertEquals(true, root.eval(bindings, context));
        // Nested nodes print their brackets, unary operators print before their operand, and
        // strings print in single quotes.
        assertEquals("(bill.amount > 100) && !empty bill.status", root.getStructuralId(bindings));
        StringBuilder log = new StringBuilder();
        root.appendLogStructure(log, bindings, context);
        // In the log, a path operand is followed by its value in brackets and a comparison by its
        // result, as in bill.amount[150] and [true]. The unary part prints without values.
        assertEquals("(bill.amount[150] > 100[true]) && !empty bill.status", log.toString());
        // toString gives only the operator in quotes, not the whole expression.
        assertEquals("'&&'", root.toString());
        // NOTEMPTY prints as the word notempty.
        assertEquals("notempty 'x'", new AstUnary(literal("x"), AstUnary.Operator.NOTEMPTY).getStructuralId(bindings));
    }
}
