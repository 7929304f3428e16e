// Stand-in for the sibling module's social insurance rounding/truncation types (by round type code).
package kd.sit.sitbp.common.enums;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum TruncationEnum {
    HALF_UP_CENT("1", 2, RoundingMode.HALF_UP), HALF_UP_DIME("2", 1, RoundingMode.HALF_UP),
    HALF_UP_YUAN("3", 0, RoundingMode.HALF_UP), UP_DIME("4", 1, RoundingMode.UP), UP_YUAN("5", 0, RoundingMode.UP),
    DOWN_DIME("6", 1, RoundingMode.DOWN), DOWN_YUAN("7", 0, RoundingMode.DOWN);

    private final String code;
    private final int scale;
    private final RoundingMode mode;

    TruncationEnum(String code, int scale, RoundingMode mode) {
        this.code = code;
        this.scale = scale;
        this.mode = mode;
    }

    /** The value rounded as the code says; unchanged for a null value or an unknown code. */
    public static BigDecimal getBigDecimalValue(BigDecimal value, String truncationCode) {
        if (value == null) {
            return null;
        }
        for (TruncationEnum e : values()) {
            if (e.code.equals(truncationCode)) {
                return value.setScale(e.scale, e.mode);
            }
        }
        return value;
    }
}
