// Stand-in for the host platform's formatting functions: the four that WFFunctionMapper looks up.
package kd.bos.workflow.engine.impl.el.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FunctionParser {

    /** params[0] lists key:text pairs separated by commas; the value's own text where no key matches. */
    public static String getEnumText(List<?> params, Object value) {
        String key = String.valueOf(value);
        for (String pair : params.get(0).toString().split(",")) {
            String[] keyText = pair.split(":", 2);
            if (keyText.length == 2 && keyText[0].trim().equals(key)) {
                return keyText[1].trim();
            }
        }
        return key;
    }

    public static String formatDate(List<?> params, Object value) {
        return new SimpleDateFormat(params.get(0).toString()).format((Date) value);
    }

    /** A number with params[0] decimal places, or a Date with the pattern params[0]. */
    public static String formatAmountDate(List<?> params, Object value) {
        if (value instanceof Date) {
            return formatDate(params, value);
        }
        int scale = Integer.parseInt(params.get(0).toString());
        return new BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    public static String formatStandardAmountDate(List<?> params, Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return new DecimalFormat("#,##0.00").format(new BigDecimal(value.toString()));
    }
}
