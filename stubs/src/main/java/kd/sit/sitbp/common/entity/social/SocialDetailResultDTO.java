// Stand-in for one calculated insurance item of a social detail.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.math.BigDecimal;

public class SocialDetailResultDTO implements Serializable {
    private Long insuranceItemId;
    private BigDecimal numvalue;
    private BigDecimal amountvalue;
    private Boolean isnull;
    private Long currencyId;
    private String storagetype;
    private String datasrc;

    public SocialDetailResultDTO(String dataSrc) { this.datasrc = dataSrc; }

    public Long getInsuranceItemId() { return insuranceItemId; }
    public void setInsuranceItemId(Long id) { this.insuranceItemId = id; }
    public BigDecimal getNumvalue() { return numvalue; }
    public void setNumvalue(BigDecimal v) { this.numvalue = v; }
    public BigDecimal getAmountvalue() { return amountvalue; }
    public void setAmountvalue(BigDecimal v) { this.amountvalue = v; }
    public Boolean getIsnull() { return isnull; }
    public void setIsnull(Boolean b) { this.isnull = b; }
    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long id) { this.currencyId = id; }
    public String getStoragetype() { return storagetype; }
    public void setStoragetype(String s) { this.storagetype = s; }
    public String getDatasrc() { return datasrc; }
    public void setDatasrc(String s) { this.datasrc = s; }
}
