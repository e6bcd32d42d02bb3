/*
 * Checks that ConditionsConversion.createConditionItem flattens a tree of comparisons into an
 * ordered list of maps, one per comparison, with bracket and logical-operator keys taken from the
 * nodes around each comparison.
 */
package de.odysseus.el;

import static de.odysseus.el.ElExample.path;
import static org.junit.jupiter.api.Assertions.assertEquals;

import de.odysseus.el.tree.impl.ast.AstBinary;
import de.odysseus.el.tree.impl.ast.AstNested;
import de.odysseus.el.tree.impl.ast.AstNode;
import de.odysseus.el.tree.impl.ast.AstNumber;
import de.odysseus.el.tree.impl.ast.AstString;
import de.odysseus.el.tree.impl.ast.AstUnary;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConditionsConversionTest {

    @Test
    void treeBecomesConditionListWithBracketsAndLogicalOperators() {
        // (a.b > 1 || c LK 'x') && !(empty d)
        AstNode root = new AstBinary(
                new AstNested(new AstBinary(new AstBinary(path("a.b"), new AstNumber(1), AstBinary.GT),
                        new AstBinary(path("c"), new AstString("x"), AstBinary.LK), AstBinary.OR)),
                new AstUnary(new AstNested(new AstUnary(path("d"), AstUnary.Operator.EMPTY)), AstUnary.Operator.NOT),
                AstBinary.AND);
        // createConditionItem fills this list in place. The two fresh, empty LinkedLists are
        // passed in as its working lists.
        List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>();
        ConditionsConversion.createConditionItem(root, new LinkedList<String>(), new LinkedList<String>(), conditions);
        assertEquals(3, conditions.size());
        // The first comparison opens the nested group, so it carries the left bracket. Its logic
        // key holds the OR that joins it to the next comparison. The AND sits on the second
        // comparison, which also closes the group. The NOT around the nested empty test shows up
        // as "!(" on the third.
        assertEquals(Map.of("leftbracket", "(", "logaic", "||", "comparetype", ">", "expression", "a.b",
                "valuetype", "commVal", "value", 1), conditions.get(0));
        assertEquals(Map.of("logaic", "&&", "comparetype", "LK", "expression", "c", "valuetype", "commVal",
                "value", "x", "rightbracket", ")"), conditions.get(1));
        assertEquals(Map.of("leftbracket", "!(", "comparetype", "empty", "expression", "d", "valuetype", "commVal",
                "rightbracket", ")"), conditions.get(2));
    }
}
