// Stand-in for the SDK's parameters of one contribution-base calculation, shared by its worker threads.
package kd.sdk.sit.hcsi.common;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseCalParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long recordId;
    private Date startDate;
    private List<Long> sinsurtypeIds;
    private Boolean sync;
    private Long welfarepayerId;
    private DynamicObject rule;
    private Map<Long, BaseCalFormulaEntity> formulaMap;
    private Map<String, String> itemNameMap;
    private Map<String, String> fetchItemNameMap;

    public Long getRecordId() { return recordId; }
    public void setRecordId(Long id) { recordId = id; }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Date d) { startDate = d; }
    public List<Long> getSinsurtypeIds() { return sinsurtypeIds; }
    public void setSinsurtypeIds(List<Long> ids) { sinsurtypeIds = ids; }
    public Boolean getSync() { return sync; }
    public void setSync(Boolean b) { sync = b; }
    public Long getWelfarepayerId() { return welfarepayerId; }
    public void setWelfarepayerId(Long id) { welfarepayerId = id; }
    public DynamicObject getRule() { return rule; }
    public void setRule(DynamicObject r) { rule = r; }
    public Map<Long, BaseCalFormulaEntity> getFormulaMap() { return formulaMap; }
    public void setFormulaMap(Map<Long, BaseCalFormulaEntity> m) { formulaMap = m; }
    public Map<String, String> getItemNameMap() { return itemNameMap; }
    public void setItemNameMap(Map<String, String> m) { itemNameMap = m; }
    public void setFetchItemNameMap(Map<String, String> m) { fetchItemNameMap = m; }
}
