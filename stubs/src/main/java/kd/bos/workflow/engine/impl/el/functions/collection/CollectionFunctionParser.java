// Stand-in for the host platform's aggregate functions over the values of entry rows.
package kd.bos.workflow.engine.impl.el.functions.collection;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionFunctionParser {

    private static List<Comparable<Object>> present(List<?> values) {
        List<Comparable<Object>> present = new ArrayList<Comparable<Object>>();
        for (Object value : values) {
            if (value != null) {
                present.add((Comparable<Object>) value);
            }
        }
        return present;
    }

    public static BigDecimal getSumFuncParseVal(List<?> params, List<?> values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object value : present(values)) {
            sum = sum.add(new BigDecimal(value.toString()));
        }
        return sum;
    }

    /** Null when no value is present. */
    public static BigDecimal getAvgFuncParseVal(List<?> params, List<?> values) {
        int count = present(values).size();
        return count == 0 ? null : getSumFuncParseVal(params, values).divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
    }

    public static Object getMaxFuncParseVal(List<?> params, List<?> values) {
        List<Comparable<Object>> present = present(values);
        return present.isEmpty() ? null : Collections.max(present);
    }

    public static Object getMinFuncParseVal(List<?> params, List<?> values) {
        List<Comparable<Object>> present = present(values);
        return present.isEmpty() ? null : Collections.min(present);
    }

    public static Object getFirstFuncParseVal(List<?> params, List<?> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    public static Integer getCountFuncParseVal(List<?> params, List<?> values) {
        return values.size();
    }
}
