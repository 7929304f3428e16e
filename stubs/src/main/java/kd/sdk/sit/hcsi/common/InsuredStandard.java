// Stand-in for the precision of an insurance item: scale and legacy BigDecimal rounding mode.
package kd.sdk.sit.hcsi.common;

import java.io.Serializable;

public class InsuredStandard implements Serializable {
    private final Integer scale;
    private final Integer dataRound;

    public InsuredStandard(Integer scale, Integer dataRound) {
        this.scale = scale;
        this.dataRound = dataRound;
    }

    public Integer getScale() { return scale; }
    /** Legacy BigDecimal rounding mode (RoundingMode ordinal, e.g. 4 = half up). */
    public Integer getDataRound() { return dataRound; }
}
