/*
 * Tests how a comparison whose path runs through an entry list is evaluated row by row. It holds
 * when any row satisfies it, and nested lists are walked at each level. When the left side is not
 * an entry path, the right side is walked instead. A failing row is logged with its entry levels,
 * and the context entries are left empty afterwards. The helpers wrap the given rows as bill.entry
 * in the shared context.
 */
package de.odysseus.el.tree.impl.ast;

import static de.odysseus.el.ElExample.path;
import static de.odysseus.el.ElExample.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.odysseus.el.ElExample;
import de.odysseus.el.misc.TypeConverter;
import de.odysseus.el.pojo.EntryContextPojo;
import de.odysseus.el.tree.Bindings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.el.ELContext;
import javax.el.ELException;

import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.Test;

class EntryRowsTest {

    private final Bindings bindings = new Bindings(TypeConverter.DEFAULT);

    private final AstNode qtyOver5 = new AstBinary(path("bill.entry.qty"), new AstNumber(5), AstBinary.GT);

    private Object eval(AstNode root, DynamicObject... entry) {
        return root.eval(bindings, context(entry));
    }

    private static ELContext context(DynamicObject... entry) {
        return ElExample.context(Collections.<String, Object>singletonMap("bill", row("entry", Arrays.asList(entry))));
    }

    @Test
    void comparisonIsTrueWhenOneRowSatisfiesIt() {
        // With rows qty 3 and 8, the second exceeds 5, so the result is true. With 3 and 4 no row
        // does, and with no rows the result is false.
        assertEquals(true, eval(qtyOver5, row("qty", 3), row("qty", 8)));
        assertEquals(false, eval(qtyOver5, row("qty", 3), row("qty", 4)));
        assertEquals(false, eval(qtyOver5));
        // When both sides are entry paths, they are read from the same row. In the first case, row
        // two has 4 over 1. In the second, 3 against 5 and 6 against 7 fail on their own rows,
        // though 6 exceeds 5 across rows.
        AstNode qtyOverMin = new AstBinary(path("bill.entry.qty"), path("bill.entry.min"), AstBinary.GT);
        assertEquals(true, eval(qtyOverMin, row("qty", 3, "min", 5), row("qty", 4, "min", 1)));
        assertEquals(false, eval(qtyOverMin, row("qty", 3, "min", 5), row("qty", 6, "min", 7)));
        // Arithmetic on the right side is also done per row. In the second row, min plus 1 is 3
        // and 4 > 3 holds; in the failing case, 4 is not over 3 + 1.
        AstNode qtyOverMinPlus1 = new AstBinary(path("bill.entry.qty"),
                new AstBinary(path("bill.entry.min"), new AstNumber(1), AstBinary.ADD), AstBinary.GT);
        assertEquals(true, eval(qtyOverMinPlus1, row("qty", 3, "min", 5), row("qty", 4, "min", 2)));
        assertEquals(false, eval(qtyOverMinPlus1, row("qty", 3, "min", 5), row("qty", 4, "min", 3)));
    }

    @Test
    void nestedEntryRowsAreWalkedAtEveryLevel() {
        // Every level of list is walked. The second row's sub-rows include qty 9, so the result is
        // true. When no sub-row holds 9, it is false.
        AstNode subQtyIs9 = new AstBinary(path("bill.entry.sub.qty"), new AstNumber(9), AstBinary.EQ);
        DynamicObject first = row("sub", Arrays.asList(row("qty", 1)));
        assertEquals(true, eval(subQtyIs9, first, row("sub", Arrays.asList(row("qty", 2), row("qty", 9)))));
        assertEquals(false, eval(subQtyIs9, first, row("sub", Arrays.asList(row("qty", 2)))));
    }

    @Test
    void rightSideIsWalkedWhenTheLeftIsNoEntryField() {
        // With a literal on the left, the entry path on the right is walked. 5 < 8 holds for the
        // second row, while 5 < 3 fails.
        AstNode fiveUnderQty = new AstBinary(new AstNumber(5), path("bill.entry.qty"), AstBinary.LT);
        assertEquals(true, eval(fiveUnderQty, row("qty", 3), row("qty", 8)));
        assertEquals(false, eval(fiveUnderQty, row("qty", 3)));
    }

    @Test
    void failureIsLoggedWithTheLevelsAndTheContextIsReset() {
        List<String> messages = new ArrayList<String>();
        // Messages are captured by a handler on the logger named after AstBinary.
        Logger logger = Logger.getLogger(AstBinary.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            // A qty of "abc" against 5 makes eval throw ELException. Exactly one message must be
            // logged, naming the entry level bill.entry.
            ELContext context = context(row("qty", "abc"));
            assertThrows(ELException.class, () -> qtyOver5.eval(bindings, context));
            assertEquals(1, messages.size());
            assertTrue(messages.get(0).contains("entryList= [[bill.entry]]"), messages.get(0));
            // After the failure, both the AstNode and EntryContextPojo context entries must be
            // empty. A later evaluation on the same context therefore starts without leftover row
            // state.
            assertEquals(Collections.emptyList(), context.getContext(AstNode.class));
            assertEquals(Collections.emptyMap(), context.getContext(EntryContextPojo.class));
        } finally {
            logger.removeHandler(handler);
        }
    }
}
