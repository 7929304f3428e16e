// Stand-in for the HR platform's formula-engine input: per-person parameters, items, data grades and add-sums.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.Map;

public class CalAllParamVO implements Serializable {
    private static final long serialVersionUID = 1L;
    /** paramId -> unique code -> input value. */
    private Map<String, Map<String, Object>> paramIdToParamMap;
    /** unique code -> item; items with add-sum members are accumulators. */
    private Map<String, CalItemVO> uniqueCodeCalItemMap;
    /** data grade key (e.g. "1001DG") -> grade table. */
    private Map<String, DataGradeVO> dataGradeVOMap;
    /** paramId -> accumulator unique code -> total accumulated before this calculation. */
    private Map<String, Map<String, AddSumVO>> paramIdAddSumMap;

    public Map<String, Map<String, Object>> getParamIdToParamMap() {
        return paramIdToParamMap;
    }

    public void setParamIdToParamMap(Map<String, Map<String, Object>> paramIdToParamMap) {
        this.paramIdToParamMap = paramIdToParamMap;
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }

    public Map<String, DataGradeVO> getDataGradeVOMap() {
        return dataGradeVOMap;
    }

    public void setDataGradeVOMap(Map<String, DataGradeVO> dataGradeVOMap) {
        this.dataGradeVOMap = dataGradeVOMap;
    }

    public Map<String, Map<String, AddSumVO>> getParamIdAddSumMap() {
        return paramIdAddSumMap;
    }

    public void setParamIdAddSumMap(Map<String, Map<String, AddSumVO>> paramIdAddSumMap) {
        this.paramIdAddSumMap = paramIdAddSumMap;
    }
}
