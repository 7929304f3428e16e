// Stand-in for the SDK's accumulator member DTO: one member row (tax item) of an accumulator.
package kd.sdk.sit.itc.common;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class AccMemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String uniqueCode;
    private Long taxItemId;
    private Date startDate;
    private Date endDate;
    private String operator;
    private String accPercentType;
    private BigDecimal percentFixVal;

    public void setId(Long id) { this.id = id; }
    public String getUniqueCode() { return uniqueCode; }
    public void setUniqueCode(String s) { uniqueCode = s; }
    public Long getTaxItemId() { return taxItemId; }
    public void setTaxItemId(Long id) { taxItemId = id; }
    public void setStartDate(Date d) { startDate = d; }
    public void setEndDate(Date d) { endDate = d; }
    public void setOperator(String s) { operator = s; }
    public void setAccPercentType(String s) { accPercentType = s; }
    public void setPercentFixVal(BigDecimal v) { percentFixVal = v; }
}
