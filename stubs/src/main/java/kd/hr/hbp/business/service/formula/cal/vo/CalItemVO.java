// Stand-in for the HR platform's calculation item of a formula: a unique code, optionally an accumulator.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

public class CalItemVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String uniqueCode;
    /** Accumulator members: member unique code -> factor (signed proportion); null for a plain item. */
    private Map<String, BigDecimal> addSumMembers;
    /** Decimals an accumulator's value is rounded to, by roundingMode; null for no rounding. */
    private Integer scale;
    private RoundingMode roundingMode;

    public CalItemVO(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public Map<String, BigDecimal> getAddSumMembers() {
        return addSumMembers;
    }

    public void setAddSumMembers(Map<String, BigDecimal> addSumMembers) {
        this.addSumMembers = addSumMembers;
    }

    public Integer getScale() {
        return scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }
}
