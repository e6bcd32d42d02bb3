/*
 * Builds and evaluates binary expressions in the EL tree, and defines the operators they can
 * carry. eval hands both child nodes to the Operator, then records the result as this node's log
 * value. Most operators extend SimpleOperator, which evaluates both operands and passes them to
 * apply, with the bindings acting as the type converter; && and || evaluate the right side only
 * when the left side does not already decide the result. For non-arithmetic operators with a
 * dotted operand, either direct or inside a non-collection function, SimpleOperator walks the
 * entry levels stored in the ELContext under AstNode.class. It returns true if any row combination
 * satisfies the comparison, and it clears that shared context state when it finishes.
 */
package de.odysseus.el.tree.impl.ast;

import de.odysseus.el.function.collection.CollectionFunctionType;
import de.odysseus.el.misc.BooleanOperations;
import de.odysseus.el.misc.NumberOperations;
import de.odysseus.el.misc.TypeConverter;
import de.odysseus.el.pojo.EntryContextPojo;
import de.odysseus.el.tree.Bindings;
import de.odysseus.el.util.ELResolverUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.el.ELContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Immutable node with exactly two children; the chosen Operator alone decides how and whether each
 * child is evaluated.
 */
public class AstBinary extends AstRightValue {
	
	/**
	 * Used only when entry traversal fails, to write the entry levels, the entry pojos and the
	 * stack trace before the exception is rethrown.
	 */
	protected static Log logger = LogFactory.getLog(AstBinary.class);

    @FunctionalInterface
    public interface Operator {
        Object eval (Bindings bindings, ELContext context, AstNode left, AstNode right);
    }

    /**
     * Base for operators that need both operand values. Subclasses supply only apply; eval decides
     * whether to compare once or to repeat the comparison across entry rows.
     */
    public abstract static class SimpleOperator implements Operator {

        @Override
        public Object eval (Bindings bindings, ELContext context, AstNode l, AstNode r) {
            Object leftVal = null;
            Object rightVal = null;
            AstDot leftDot = null;
            AstDot rightDot = null;
            // A side counts as an entry operand when it is a dotted property, or a function that
            // has a dotted property among its parameters.
            if (l instanceof AstDot) {
                leftDot = (AstDot) l;
            } else if (l instanceof AstFunction) {
            	// Collection functions are excluded, so their parameters never start a row walk
            	// from this operator.
            	if(!CollectionFunctionType.isContain(((AstFunction)l).getName())) {
            		// When the function has several dotted parameters, the last one is used; with
            		// no dotted parameter, leftDot stays null.
            		leftDot = resolveFunctionEntry(l, leftDot);
            	}
            }
            if ((r instanceof AstDot)) {
                rightDot = (AstDot) r;
            } else if (r instanceof AstFunction) {
            	if(!CollectionFunctionType.isContain(((AstFunction)r).getName())) {
            		rightDot = resolveFunctionEntry(r, rightDot);
            	}
            }
            // 有一侧存在单据体操作; arithmetic gives a number, not a condition, so its operands are
            // evaluated once, in the rows that an enclosing comparison walks.
            if ((leftDot != null || rightDot != null) && !Arrays.asList(ADD, SUB, MUL, DIV, MOD).contains(this)) {
                // "left" means the row walk drives the left operand. Any other value makes
                // evalEntryValue drive the right operand.
                String entryLocation = "";
                if (leftDot != null) {
                	// A null prefix marks the top level; the marking is what may register entry
                	// levels in the AstNode.class list read below.
                	leftDot.markEntryAndSetContextEntryValue(bindings, context, null);
                }
                List<String> entryProps =  (List<String>)context.getContext(AstNode.class);
                if (entryProps == null || entryProps.isEmpty()) {
                    // The right side is marked only when the left registered no levels.
                    // entryLocation then stays empty, and evalEntryValue treats any value other
                    // than "left" as the right side.
                    if (rightDot != null) {
                        rightDot.markEntryAndSetContextEntryValue(bindings, context, null);
                    } else {
                        entryLocation = "left";
                    }
                } else {
                	// The left side already registered levels, so the right side is not marked and
                	// is evaluated fresh for each row combination.
                	entryLocation = "left";
                }
                // Read again because marking the right side in the branch above may have filled
                // the list.
                entryProps =  (List<String>)context.getContext(AstNode.class);
                if (entryProps != null && !entryProps.isEmpty()) { // 逐层遍历单据体分录求值
                    boolean flag;
                    try {
                        // The walk starts at level 0 and returns true as soon as any row
                        // combination matches.
                        flag = evalEntryValue(bindings, context, l, r, entryLocation, 0);
                    } catch (Exception e) {
                    	// The failure is logged with the registered levels and entry pojos before
                    	// those are reset in the finally block.
                    	StringBuilder sb=new StringBuilder();
                    	sb.append("expression parse error :\r\n");
                    	sb.append("entryList= [").append(entryProps).append("]\r\n");
                    	if(context.getContext(EntryContextPojo.class)!=null) {
                    		sb.append("EntryContextPojo= [").append(context.getContext(EntryContextPojo.class)).append("]\r\n");
                    	}
                    	sb.append(ExceptionUtils.getStackTrace(e));
						logger.info(sb.toString());
                        throw e;
                    } finally {
                        // Fresh empty containers replace the shared state, so the next comparison
                        // on the same context starts with no levels and no selected rows.
                        // Otherwise it would read this comparison's list.
                        context.putContext(AstNode.class, new ArrayList());
                        context.putContext(EntryContextPojo.class, new HashMap());
                    }
                    return flag;

                } 
            }
            // Reached for arithmetic, when neither side touches an entry field, or when no entry
            // levels were registered. Both operands are then evaluated once, left before right.
            leftVal = getVal(bindings, context, l);
            rightVal = getVal(bindings, context, r);
            // Bindings serves as the TypeConverter that apply expects.
            return apply(bindings, leftVal, rightVal, context);
        }

		/**
		 * Scans every parameter and keeps the last AstDot it finds. For f(a.b, 1, c.d) it returns
		 * c.d; with null parameters or no dotted parameter it returns lastDot unchanged.
		 */
		private AstDot resolveFunctionEntry(AstNode function, AstDot lastDot) {
			AstParameters parameters = ((AstFunction) function).getParameters();
			if (parameters != null) {
			    List<AstNode> nodes = parameters.getNodes();
			    for (AstNode node : nodes) {
			        if (node instanceof AstDot) {
			            lastDot = (AstDot) node;
			        }
			    }
			}
			return lastDot;
		}

        /**
         * Evaluates one operand while its structural id is published as the current property, so
         * property resolution during node.eval can see which expression is being resolved.
         */
        private Object getVal(Bindings bindings, ELContext context, AstNode node) {
            String exp = node.getStructuralId(bindings);
            ELResolverUtil.setCurrentProp(exp, context);
            Object val = node.eval(bindings, context);
			// String literals get no log value; every other operand's value is stored for
			// appendLogStructure.
			if (!( node instanceof AstString)) {
				node.setLogVal(val, context);
            }
            // Cleared after evaluation so the current-property marker does not remain set for the
            // next operand.
            ELResolverUtil.clearCurrentProp(context);

            return val;
        }

        // 递归遍历各层单据体分录，任一分录满足条件即返回 true
        public boolean evalEntryValue(Bindings bindings, ELContext context, AstNode l, AstNode r, String entryLocation, int indexEntry) {
            // Re-read on every call, because evaluating operands at the leaf can append further
            // levels.
            List<String> entryProps = (List<String>) context.getContext(AstNode.class);
            // While indexEntry is inside the list, this call selects rows for that level; past the
            // end, it compares the two operands.
            if (indexEntry <= entryProps.size() - 1) {
                String prefixStr = entryProps.get(indexEntry);
                EntryContextPojo pojo = null;
                if ("left".equals(entryLocation)) {
                    AstDot leftDot = null;
                    if (l instanceof AstFunction) {
                        leftDot = resolveFunctionEntry(l, leftDot);
                    } else {
                    	leftDot = (AstDot)l;
					}
                    if(leftDot!=null) {
                    	// Marking with this level's prefix returns the pojo whose entry holds that
                    	// level's rows.
                    	pojo = leftDot.markEntryAndSetContextEntryValue(bindings, context, prefixStr);
                    }
                } else {
                    AstDot rightDot = null;
                    if (r instanceof AstFunction) {
                        rightDot = resolveFunctionEntry(r, rightDot);
                    } else {
                        rightDot = (AstDot)r;
					}
                    if(rightDot!=null) {
                    	pojo = rightDot.markEntryAndSetContextEntryValue(bindings, context, prefixStr);
                    }
                }

                // With no pojo or no rows, the driving side stays null and only the other side is
                // evaluated. For a left entry field with no rows, x == 5 reduces to apply(null,
                // 5).
                if ((pojo == null) || (pojo.getEntry() == null) || (pojo.getEntry().isEmpty())) {
                    Object leftVal = null;
                    Object rightVal = null;
                    if ("left".equals(entryLocation)) {
                        if(r!=null) {
                        	rightVal = getVal(bindings, context, r);
                        }                     
                    } else {
                    	if(l!=null) {
                    		leftVal = getVal(bindings, context, l);
                    	}                    	
                    }
                    // Arithmetic never reaches this method, so apply is expected to return a
                    // Boolean here.
                    return ((Boolean) apply(bindings, leftVal, rightVal, context)).booleanValue();
                } else {
                	for(DynamicObject i: pojo.getEntry()) {
                		// The row is set on the pojo before recursing, so deeper levels and getVal
                		// resolve against this row.
                		pojo.setEntryItem(i);
                		// Any-match semantics: the first row whose deeper levels succeed ends the
                		// walk without visiting later rows.
                		if(evalEntryValue(bindings, context, l, r, entryLocation, indexEntry + 1)) {
                			return true;
                		}
                	}
                }
            } else {
                // Every level has a selected row, so both operands are evaluated once against that
                // selection.
                Object leftVal = getVal(bindings, context, l);
                Object rightVal = getVal(bindings, context, r);
                boolean result = ((Boolean) apply(bindings, leftVal, rightVal, context));

                if (result) { // true, 直接返回
                    return result;
                } 
                
                // Operand evaluation may have registered new levels; if so, the walk continues at
                // the same index to iterate them.
                entryProps = (List<String>) context.getContext(AstNode.class);
                if(indexEntry <= entryProps.size() - 1){
                	return evalEntryValue(bindings, context, l, r, entryLocation, indexEntry);
                }else {
                	return false;
                }                
            }
            // Reached when the rows at this level were all tried and none matched. With three rows
            // and no match, the loop ends and false is returned.
            return false;

        }

        /**
         * Combines two evaluated operands; bindings is passed as the converter, and context is
         * available to operators that need it.
         */
        protected abstract Object apply(TypeConverter converter, Object o1, Object o2, ELContext context);

    }

    public static final Operator ADD = new SimpleOperator() {
        @Override
        public Object apply(TypeConverter converter, Object o1, Object o2, ELContext context) {
            return NumberOperations.add(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "+";
        }
    };

    /**
     * Short-circuit conjunction: the right side is evaluated only when the left converts to TRUE,
     * and its converted value is the result. A null or false left gives false.
     */
    public static final Operator AND = new Operator() {
        @Override
        public Object eval (Bindings bindings, ELContext context, AstNode l, AstNode r) {
            Boolean l2 = bindings.convert(l.eval(bindings, context), Boolean.class);
            // This bypasses getVal and the row walk; any comparisons inside the operands do their
            // own walks.
            return Boolean.TRUE.equals(l2) ? bindings.convert(r.eval(bindings, context), Boolean.class) : Boolean.valueOf(false);
        }

        @Override
        public String toString () {
            return "&&";
        }
    };

    public static final Operator DIV = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return NumberOperations.div(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "/";
        }
    };

    public static final Operator EQ = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.eq(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "==";
        }
    };

    public static final Operator GE = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.ge(converter, o1, o2);
        }

        @Override
        public String toString () {
            return ">=";
        }
    };

    public static final Operator GT = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.gt(converter, o1, o2);
        }

        @Override
        public String toString () {
            return ">";
        }
    };

    public static final Operator LE = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.le(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "<=";
        }
    };

    public static final Operator LT = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.lt(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "<";
        }
    };

    public static final Operator MOD = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return NumberOperations.mod(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "%";
        }
    };

    public static final Operator MUL = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return NumberOperations.mul(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "*";
        }
    };

    public static final Operator NE = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.ne(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "!=";
        }
    };

    /**
     * Short-circuit disjunction: a left side that converts to TRUE returns true without evaluating
     * the right; otherwise the converted right value is the result.
     */
    public static final Operator OR = new Operator() {
        @Override
        public Object eval (Bindings bindings, ELContext context, AstNode l, AstNode r) {
            Boolean l2 = bindings.convert(l.eval(bindings, context), Boolean.class);
            return Boolean.TRUE.equals(l2) ? Boolean.valueOf(true) : bindings.convert(r.eval(bindings, context), Boolean.class);
        }

        @Override
        public String toString () {
            return "||";
        }
    };

    public static final Operator SUB = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return NumberOperations.sub(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "-";
        }
    };

    // 包含
    public static final Operator LK = new SimpleOperator() {
        // Delegates to the like test; LK appears in structure text as "LK".
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.like(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "LK";
        }
    };
    // 不包含
    public static final Operator NL = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.notlike(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "NL";
        }
    };
    // 以。。。开头
    public static final Operator SW = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.startsWith(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "SW";
        }
    };
    // 以。。。结束
    public static final Operator EW = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.endsWith(converter, o1, o2);
        }

        @Override
        public String toString () {
            return "EW";
        }
    };
    
    /**
     * This and the operators below pass expOperation a code string equal to their own toString, so
     * the text written by appendStructure matches the operation performed.
     */
    public static final Operator BL = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("BL", converter, o1, o2);
        }

        @Override
        public String toString () {
            return "BL";
        }
    };    
    
    public static final Operator NB = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("NB", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "NB";
        }
    };    
    
    public static final Operator CLK = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("CL", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "CL";
        }
    };
    
    public static final Operator CNL = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("NC", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "NC";
        }
    };
    

    public static final Operator CBL = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("IN", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "IN";
        }
    };
    
    public static final Operator CNB = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("NI", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "NI";
        }
    };
    
    public static final Operator BS = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("BS", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "BS";
        }
    };
    
    public static final Operator CS = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("CS", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "CS";
        }
    };

    public static final Operator BO = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("BO", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "BO";
        }
    };
    
    public static final Operator BR = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("BR", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "BR";
        }
    };
    
    public static final Operator NR = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("NR", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "NR";
        }
    };
    
    public static final Operator BT = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            // Unlike most expOperation calls, BT also passes the ELContext to the operation.
            return BooleanOperations.expOperation("BT", converter, o1, o2, context);
        }
        
        @Override
        public String toString () {
            return "BT";
        }
    };
    
    public static final Operator NOTBT = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            // NOTBT passes the context as well, with code "NBT".
            return BooleanOperations.expOperation("NBT", converter, o1, o2, context);
        }
        
        @Override
        public String toString () {
            return "NBT";
        }
    };    
    
    public static final Operator BTU = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("BTU", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "BTU";
        }
    };    
    
    public static final Operator NOTBTU = new SimpleOperator() {
        @Override
        public Object apply (TypeConverter converter, Object o1, Object o2, ELContext context) {
            return BooleanOperations.expOperation("NBTU", converter, o1, o2);
        }
        
        @Override
        public String toString () {
            return "NBTU";
        }
    };       

    /**
     * Fixed at construction; it decides the evaluation strategy for left and right.
     */
    private final Operator operator;

    /**
     * Children are stored as given, with no null check; eval, appendStructure and getChild use
     * them directly.
     */
    private final AstNode left;
    private final AstNode right;

    public AstBinary (AstNode left, AstNode right, Operator operator) {
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Operator getOperator () {
        return operator;
    }

    @Override
    public Object eval (Bindings bindings, ELContext context) {
       // The operator receives the unevaluated children, so && and || can skip the right side.
       Object obj = operator.eval(bindings, context, left, right);
       // Stores the result so appendLogStructure can print it in brackets after this node.
       this.setLogVal(obj,context);
        return obj;
    }

    @Override
    public String toString () {
        // Only the operator, in single quotes, for example '+'; the children are not included.
        StringBuilder sb = new StringBuilder();
        return sb.append('\'').append(operator).append('\'').toString();
    }

    @Override
    public void appendStructure (StringBuilder b, Bindings bindings) {
        // Writes the left structure, the operator's toString between single spaces, then the right
        // structure, for example "a == b" when the children write a and b.
        left.appendStructure(b, bindings);
        b.append(' ');
        b.append(operator);
        b.append(' ');
        right.appendStructure(b, bindings);
    }

    @Override
    public void appendLogStructure (StringBuilder b, Bindings bindings, ELContext context) {
    	left.appendLogStructure(b, bindings, context);
    	b.append(' ');
        b.append(operator);
        b.append(' ');
    	right.appendLogStructure(b, bindings, context);
    	String str =  operator.toString();
    	// && and || join sub-conditions; their own value adds nothing to the log, since each inner
    	// comparison prints its own.
    	boolean linkOp =OR.toString().equalsIgnoreCase(str)|| AND.toString().equalsIgnoreCase(str);
    	if(!linkOp) {//连接条件逻辑表达式无需输出值
	    	// This is the value stored by eval through setLogVal; when this node was never
	    	// evaluated it is null and nothing is appended.
	    	Object logVal = ELResolverUtil.getLogValue(context, this); 
	    	if(logVal != null){
	    		// For example, a comparison that evaluated to true ends its log text with
	    		// "[true]".
	    		b.append(String.format("[%s]", logVal));			
			}	
    	}
    }

    @Override
    public int getCardinality() {
        return 2;
    }

    @Override
    public AstNode getChild(int i) {
        // Index 0 is left and 1 is right; any other index, negative included, gives null rather
        // than an exception.
        return i == 0 ? left : (i == 1 ? right : null);
    }
    
    public AstNode getLeft() {
		return left;
	}

	public AstNode getRight() {
		return right;
	}

}
