// Stand-in for the tax calculation formula entity: one sitbs_taxcalformula version in engine form.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;

public class TaxCalFormulaEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private FormulaVO calFormula;
    private List<FunctionVO> functionVOList;
    /** Node type ("TI", "TF", "AC", ...) -> fields (ids) the formula reads. */
    private Map<String, Set<String>> dependentMap;
    private Map<String, CalItemVO> uniqueCodeCalItemMap;
    private Map<String, DataGradeVO> dataGradeVOMap;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public FormulaVO getCalFormula() { return calFormula; }
    public void setCalFormula(FormulaVO f) { calFormula = f; }
    public List<FunctionVO> getFunctionVOList() { return functionVOList; }
    public void setFunctionVOList(List<FunctionVO> l) { functionVOList = l; }
    public Map<String, Set<String>> getDependentMap() { return dependentMap; }
    public void setDependentMap(Map<String, Set<String>> m) { dependentMap = m; }
    public Map<String, CalItemVO> getUniqueCodeCalItemMap() { return uniqueCodeCalItemMap; }
    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> m) { uniqueCodeCalItemMap = m; }
    public Map<String, DataGradeVO> getDataGradeVOMap() { return dataGradeVOMap; }
    public void setDataGradeVOMap(Map<String, DataGradeVO> m) { dataGradeVOMap = m; }
}
