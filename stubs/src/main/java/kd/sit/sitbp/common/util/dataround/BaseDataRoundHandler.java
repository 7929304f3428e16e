// Stand-in for the sibling module's rounding of decimal values by a DataRoundEnum name.
package kd.sit.sitbp.common.util.dataround;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.sit.sitbp.common.enums.DataRoundEnum;

public class BaseDataRoundHandler {
    /** value rounded to scale decimals; a null or unknown rounding name rounds half up; null stays null. */
    public static BigDecimal handle(BigDecimal value, String dataRound, int scale) {
        if (value == null) {
            return null;
        }
        RoundingMode mode = RoundingMode.HALF_UP;
        for (DataRoundEnum e : DataRoundEnum.values()) {
            if (e.name().equals(dataRound)) {
                mode = e.getMode();
            }
        }
        return value.setScale(scale, mode);
    }
}
