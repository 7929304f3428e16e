// Stand-in for the value of one insurance item in an insured standard: a number, or a rounding type code.
package kd.sdk.sit.sitbp.common;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

public class StdInsuranceItemDTO implements Serializable {
    private final String insuranceItemName;
    private final BigDecimal itemValue;
    /** TruncationEnum code; set when the standard gives this item a rounding type instead of a value. */
    private final String roundType;

    public StdInsuranceItemDTO(String insuranceItemName, BigDecimal itemValue, String roundType) {
        this.insuranceItemName = insuranceItemName;
        this.itemValue = itemValue;
        this.roundType = roundType == null || roundType.trim().isEmpty() ? null : roundType.trim();
    }

    public BigDecimal getItemValue() { return itemValue; }
    public String getInsuranceItemName() { return insuranceItemName; }
    public String getRoundType() { return roundType; }

    public boolean valueTypeIsRoundType() { return roundType != null; }

    public boolean valueIsNull() { return roundType == null && itemValue == null; }

    /** The reason the value is unusable, null when it is usable. */
    public String getErrMsg() {
        return valueIsNull() ? ResManager.loadKDString("社保标准中险种项目“{0}”的值为空。", "StdInsuranceItemDTO_0",
            "sit-sitbp-common", insuranceItemName) : null;
    }
}
