// Stand-in for the SDK's social-insurance base-calculation formula: one sitbs_sinsurformula version in engine form.
package kd.sdk.sit.hcsi.common;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

public class BaseCalFormulaEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long resultItemId;
    private Long sinsurtTypeId;
    private FormulaVO calFormula;
    private List<FunctionVO> functionVOList;
    /** Node category ("FI", "II") -> fields (item ids) the formula reads. */
    private Map<String, Set<String>> dependentMap;
    private Map<String, CalItemVO> uniqueCodeCalItemMap;

    public void setId(Long id) { this.id = id; }
    public Long getResultItemId() { return resultItemId; }
    public void setResultItemId(Long id) { resultItemId = id; }
    public Long getSinsurtTypeId() { return sinsurtTypeId; }
    public void setSinsurtTypeId(Long id) { sinsurtTypeId = id; }
    public FormulaVO getCalFormula() { return calFormula; }
    public void setCalFormula(FormulaVO f) { calFormula = f; }
    public List<FunctionVO> getFunctionVOList() { return functionVOList; }
    public void setFunctionVOList(List<FunctionVO> l) { functionVOList = l; }
    public Map<String, Set<String>> getDependentMap() { return dependentMap; }
    public void setDependentMap(Map<String, Set<String>> m) { dependentMap = m; }
    public Map<String, CalItemVO> getUniqueCodeCalItemMap() { return uniqueCodeCalItemMap; }
    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> m) { uniqueCodeCalItemMap = m; }
}
