/*
 * The four operations SocialCalculator folds a rule with. A null operand counts as zero. Division
 * keeps at most 16 decimals (rounded half up, trailing zeros dropped), so a non-terminating
 * quotient such as 1/3 does not throw and RuleCalStrategy can still round the final value to the
 * standard's scale and cut it to 10 decimals. A zero divisor gives zero instead of an
 * ArithmeticException, which would otherwise fail every file of the slice with SYS_ERROR.
 */
package kd.sit.sitcs.business.sinsur.cal.expression;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 基数调整规则四则运算
 *
 */
public class ArithmeticHelper {

    /**
     * 除法保留的小数位数
     */
    private static final int DIV_SCALE = 16;

    private ArithmeticHelper() {
    }

    public static BigDecimal add(BigDecimal a, BigDecimal b) {
        return nvl(a).add(nvl(b));
    }

    public static BigDecimal sub(BigDecimal a, BigDecimal b) {
        return nvl(a).subtract(nvl(b));
    }

    public static BigDecimal mul(BigDecimal a, BigDecimal b) {
        return nvl(a).multiply(nvl(b));
    }

    public static BigDecimal div(BigDecimal a, BigDecimal b) {
        if (b == null || b.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal quotient = nvl(a).divide(b, DIV_SCALE, RoundingMode.HALF_UP).stripTrailingZeros();
        // 100/1 strips to 1E+2; scale 0 keeps the plain form
        return quotient.scale() < 0 ? quotient.setScale(0) : quotient;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
