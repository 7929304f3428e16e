// Stand-in for the HR platform's result of one formula (numbers are BigDecimal).
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

public class CalResultVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object calResultValue;

    public CalResultVO(Object calResultValue) {
        this.calResultValue = calResultValue;
    }

    public Object getCalResultValue() {
        return calResultValue;
    }
}
