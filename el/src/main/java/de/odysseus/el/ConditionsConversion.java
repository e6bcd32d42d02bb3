/*
 * Flattens a parsed EL condition tree into an ordered list of maps, one row per comparison, each
 * holding brackets, field, operator, value and a joining operator. createConditionItem walks the
 * tree depth-first, left before right. Logic operators, "!" and opening brackets met along the way
 * are queued in two caller-supplied deques, and setConditionByDeque drains them into the next row.
 * A closing bracket is appended to the last row once a nested group ends. leavesValue turns
 * operand nodes into plain values.
 */
package de.odysseus.el;

import de.odysseus.el.tree.Node;
import de.odysseus.el.tree.impl.ast.AstBinary;
import de.odysseus.el.tree.impl.ast.AstDot;
import de.odysseus.el.tree.impl.ast.AstIdentifier;
import de.odysseus.el.tree.impl.ast.AstNested;
import de.odysseus.el.tree.impl.ast.AstNumber;
import de.odysseus.el.tree.impl.ast.AstString;
import de.odysseus.el.tree.impl.ast.AstUnary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConditionsConversion {

    /**
     * 左括号
     */
    public static final String LEFTBRACKET = "leftbracket";

    /**
     * 表达式，比较运算的左值
     */
    public static final String EXPRESSION = "expression";

    /**
     * 比较规则，如 == >= > <= < LK NL SW EW BS CS 等
     */
    public static final String COMPARETYPE = "comparetype";

    /**
     * 右值类型，commVal:是通常的常量值 fieldVal:是一个字段引用
     */
    public static final String VALUETYPE = "valuetype";

    /**
     * 比较的右值
     */
    public static final String VALUE = "value";

    /**
     * 右括号
     */
    public static final String RIGHTBRACKET = "rightbracket";

    /**
     * 逻辑运算符（&& 或 ||）
     */
    public static final String LOGAIC = "logaic";

    /**
     * Operator strings, matched against the operator's toString form, that make an AstBinary a
     * comparison row.
     */
    protected static final Set<String> astBinaryOperations = new HashSet<String>();

    protected static final Set<String> astUnaryOperations = new HashSet<String>();

    /**
     * Operators that join rows; a node whose operator is in none of these sets produces nothing.
     */
    protected static final Set<String> astLogaics = new HashSet<String>();

    static {
        astBinaryOperations.add("==");
        astBinaryOperations.add(">=");
        astBinaryOperations.add(">");
        astBinaryOperations.add("<=");
        astBinaryOperations.add("<");
        astBinaryOperations.add("!=");
        // 模糊匹配
        astBinaryOperations.add("LK");
        // 非模糊匹配
        astBinaryOperations.add("NL");
        // 开始子符串
        astBinaryOperations.add("SW");
        // 结束字符串
        astBinaryOperations.add("EW");
        // 在两个数之间
        astBinaryOperations.add("BL");
        // 不在两个数之间
        astBinaryOperations.add("NB");
        // 包含
        astBinaryOperations.add("CL");
        // 不包含
        astBinaryOperations.add("NC");
        // 在集合中
        astBinaryOperations.add("IN");
        // 不在集合中
        astBinaryOperations.add("NI");
        // 大于某日期
        astBinaryOperations.add("BS");
        // 小于某日期
        astBinaryOperations.add("CS");
        // 在两个日期之间
        astBinaryOperations.add("BO");
        // 晚于：今天往前n天
        astBinaryOperations.add("BR");
        // 不晚于：今天往前n天
        astBinaryOperations.add("NR");


        astUnaryOperations.add("empty");
        astUnaryOperations.add("notempty");
        astLogaics.add("||");
        astLogaics.add("&&");
    }

    /**
     * Appends one row per comparison under root, in reading order. For (a == 1 && b > 2) || c < 3,
     * "||" is queued, the group queues "(", and "&&" is queued ahead of "||". Row a gets
     * leftbracket "(" and logaic "&&". Row b gets logaic "||" and, once the group ends,
     * rightbracket ")". Row c gets neither. An operator therefore sits on the row before the one
     * it joins. Both deques should start empty.
     */
    public static void createConditionItem(Node root, LinkedList<String> leftbracketDeque, LinkedList<String> logaicDeque, List<Map<String, Object>> conditions) {
        if (root instanceof AstBinary) {
            AstBinary astBinary = (AstBinary) root;
            if (astBinaryOperations.contains(astBinary.getOperator().toString())) {

                // 这是一个比较节点（叶子条件）
                // 这时候就要把前面的括号，逻辑运算符，全部加上
                Map<String, Object> condition = new HashMap<String, Object>();
                condition.put(COMPARETYPE, astBinary.getOperator().toString());
                Object expression = leavesValue(astBinary.getLeft());
                condition.put(EXPRESSION, expression);

                // A dotted path or bare name on the right counts as a reference to another field;
                // anything else counts as a constant.
                if (astBinary.getRight() instanceof AstDot || astBinary.getRight() instanceof AstIdentifier) {
                    condition.put(VALUETYPE, "fieldVal");
                } else {
                    condition.put(VALUETYPE, "commVal");
                }
                condition.put(VALUE, leavesValue(astBinary.getRight()));
                // Runs before the row is added so it takes the brackets and operator queued by
                // enclosing nodes.
                setConditionByDeque(leftbracketDeque, logaicDeque, condition);
                conditions.add(condition);
            } else if (astLogaics.contains(astBinary.getOperator().toString())) {
                // logaic直接存的是symbol (&& 或者 ||)
                logaicDeque.addFirst(astBinary.getOperator().toString());
                // Walking left first hands queued operators to rows in reading order, each row
                // taking the most recently queued one.
                createConditionItem(astBinary.getLeft(), leftbracketDeque, logaicDeque, conditions);
                createConditionItem(astBinary.getRight(), leftbracketDeque, logaicDeque, conditions);
            }

        } else if (root instanceof AstUnary) {
            if (astUnaryOperations.contains(((AstUnary) root).getOperator().toString())) {
                Map<String, Object> condition = new HashMap<String, Object>();
                condition.put(COMPARETYPE, ((AstUnary) root).getOperator().toString());
                condition.put(EXPRESSION, leavesValue(root.getChild(0)));
                condition.put(VALUETYPE, "commVal");
                setConditionByDeque(leftbracketDeque, logaicDeque, condition);
                conditions.add(condition);
            } else if ("!".equals(((AstUnary) root).getOperator().toString())) {
                // Negation becomes a prefix in the next row's leftbracket, not a row of its own.
                leftbracketDeque.addFirst("!");
                createConditionItem(root.getChild(0), leftbracketDeque, logaicDeque, conditions);
            }
        } else if (root instanceof AstNested) {
            leftbracketDeque.addFirst("(");
            createConditionItem(root.getChild(0), leftbracketDeque, logaicDeque, conditions);
            // The group's rows exist by now, so ")" goes on the last one; groups closing together
            // build up "))".
            String rightBracket = conditions.get(conditions.size() - 1).get(RIGHTBRACKET) == null ? ""
                    : conditions.get(conditions.size() - 1).get(RIGHTBRACKET).toString();
            conditions.get(conditions.size() - 1).put(RIGHTBRACKET, rightBracket + ")");
        }
    }

    /**
     * Moves every pending bracket into the row's leftbracket and at most one logic operator into
     * its logaic; the rest stay queued for later rows.
     */
    private static void setConditionByDeque(LinkedList<String> leftbracketDeque, LinkedList<String> logaicDeque, Map<String, Object> condition) {
        // Each bracket taken off the front goes before the text built so far, so the earliest
        // queued ends up outermost: queuing "(" then "!" gives deque ["!", "("] and leftbracket
        // "(!".
        while (!leftbracketDeque.isEmpty()) {
            String bracket = leftbracketDeque.removeFirst();
            if (isEmptyString(condition.get(LEFTBRACKET))) {
                condition.put(LEFTBRACKET, bracket);
            } else {
                condition.put(LEFTBRACKET, bracket + condition.get(LEFTBRACKET));
            }
        }
        if (!logaicDeque.isEmpty() && isEmptyString(condition.get(LOGAIC))) {
            // 每次只取一个逻辑运算符
            String logaicOperator = logaicDeque.removeFirst();
            condition.put(LOGAIC, logaicOperator);
        }
    }


    /**
     * Returns a dotted path string, a string literal, a name or a number, and null for any other
     * node kind.
     */
    public static Object leavesValue(Node leave) {
        if (leave instanceof AstDot) {
            AstDot ad = (AstDot) leave;
            // For a.b.c the outer dot recurses on a.b and appends ".c"; the innermost prefix is
            // written in its own string form.
            if (ad.getPrefix() instanceof AstDot) {
                return leavesValue(ad.getPrefix()) + "." + ad.getProperty();
            } else {
                return ad.getPrefix() + "." + ad.getProperty();
            }
        } else if (leave instanceof AstString) {
            return ((AstString) leave).getValue();
        } else if (leave instanceof AstIdentifier) {
            return ((AstIdentifier) leave).getName();
        } else if (leave instanceof AstNumber) {
            return ((AstNumber) leave).getValue();
        } else {
            return null;
        }
    }

    /**
     * Whitespace-only values count as empty, like null.
     */
    public static boolean isEmptyString(Object value) {
        if (value == null) {
            return true;
        }
        return value.toString().trim().length() > 0 ? false : true;
    }
}
