// Stand-in for the HR platform's accumulator add-sum: this calculation's value and the new running total.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class AddSumVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final BigDecimal currentCalValue;
    private final BigDecimal totalValue;

    /** As engine input only totalValue counts: the total accumulated before this calculation. */
    public AddSumVO(BigDecimal currentCalValue, BigDecimal totalValue) {
        this.currentCalValue = currentCalValue;
        this.totalValue = totalValue;
    }

    public BigDecimal getCurrentCalValue() {
        return currentCalValue;
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }
}
