// Stand-in for the cached description of a declaration record run (period, company, types, modify type A/B/C/D).
package kd.sit.sitbp.common.entity.declare;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public class DclRecordCalDTO implements Serializable {
    private Long dclRecordId;
    private String dclRecordName;
    private Long companyId;
    private Long orgId;
    private Long currPeriodId;
    private Date periodEndDate;
    private Date lastPeriodEndDate;
    private Set<Long> insurTypes;
    private String modifyType;
    private String opKey;
    private Boolean update;

    public Long getDclRecordId() { return dclRecordId; }
    public void setDclRecordId(Long id) { this.dclRecordId = id; }
    public String getDclRecordName() { return dclRecordName; }
    public void setDclRecordName(String name) { this.dclRecordName = name; }
    public Long getCompanyId() { return companyId; }
    public void setCompanyId(Long id) { this.companyId = id; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long id) { this.orgId = id; }
    public Long getCurrPeriodId() { return currPeriodId; }
    public void setCurrPeriodId(Long id) { this.currPeriodId = id; }
    public Date getPeriodEndDate() { return periodEndDate; }
    public void setPeriodEndDate(Date d) { this.periodEndDate = d; }
    public Date getLastPeriodEndDate() { return lastPeriodEndDate; }
    public void setLastPeriodEndDate(Date d) { this.lastPeriodEndDate = d; }
    public Set<Long> getInsurTypes() { return insurTypes; }
    public void setInsurTypes(Set<Long> ids) { this.insurTypes = ids; }
    public String getModifyType() { return modifyType; }
    public void setModifyType(String s) { this.modifyType = s; }
    public String getOpKey() { return opKey; }
    public void setOpKey(String s) { this.opKey = s; }
    public Boolean getUpdate() { return update; }
    public void setUpdate(Boolean b) { this.update = b; }
}
