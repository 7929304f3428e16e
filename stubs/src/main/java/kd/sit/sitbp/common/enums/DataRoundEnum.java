// Stand-in for the sibling module's data rounding base data (ids of sitbs data round rows).
package kd.sit.sitbp.common.enums;

import java.math.RoundingMode;

public enum DataRoundEnum {
    ROUND_HALF_UP(1L, RoundingMode.HALF_UP), ROUND_UP(2L, RoundingMode.UP), ROUND_DOWN(3L, RoundingMode.DOWN),
    ROUND_HALF_EVEN(4L, RoundingMode.HALF_EVEN), ROUND_HALF_DOWN(5L, RoundingMode.HALF_DOWN);

    private final long id;
    private final RoundingMode mode;

    DataRoundEnum(long id, RoundingMode mode) {
        this.id = id;
        this.mode = mode;
    }

    public RoundingMode getMode() {
        return mode;
    }

    static DataRoundEnum byId(Long id) {
        for (DataRoundEnum e : values()) {
            if (id != null && e.id == id) {
                return e;
            }
        }
        return null;
    }

    /** Rounding name for BaseDataRoundHandler.handle; null for an unknown id. */
    public static String nameById(Long id) {
        DataRoundEnum e = byId(id);
        return e == null ? null : e.name();
    }

    /** RoundingMode constant name; an unknown id rounds half up. */
    public static String roundById(Long id) {
        DataRoundEnum e = byId(id);
        return (e == null ? RoundingMode.HALF_UP : e.mode).name();
    }
}
