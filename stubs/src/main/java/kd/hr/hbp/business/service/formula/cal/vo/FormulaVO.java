// Stand-in for the HR platform's formula: an expression (see DefaultHRMPCalcService) and the unique code it yields.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

public class FormulaVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String resultUniqueCode;
    private final String expression;

    public FormulaVO(String name, String resultUniqueCode, String expression) {
        this.name = name;
        this.resultUniqueCode = resultUniqueCode;
        this.expression = expression;
    }

    public String getName() {
        return name;
    }

    public String getResultUniqueCode() {
        return resultUniqueCode;
    }

    public String getExpression() {
        return expression;
    }
}
