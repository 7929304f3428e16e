// Stand-in for the HR platform's calculation item of a formula: a unique code, optionally an accumulator.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class CalItemVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String uniqueCode;
    /** Accumulator members: member unique code -> factor (signed proportion); null for a plain item. */
    private Map<String, BigDecimal> addSumMembers;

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
}
