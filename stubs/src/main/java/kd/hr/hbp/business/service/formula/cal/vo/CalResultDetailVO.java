// Stand-in for the HR platform's per-person engine result: record, formula results and accumulator add-sums.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.util.Map;

public class CalResultDetailVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CalRecordVO calRecord;
    private final Map<String, CalResultVO> sumResultMap;
    private final Map<String, AddSumVO> addSumMap;

    public CalResultDetailVO(CalRecordVO calRecord, Map<String, CalResultVO> sumResultMap, Map<String, AddSumVO> addSumMap) {
        this.calRecord = calRecord;
        this.sumResultMap = sumResultMap;
        this.addSumMap = addSumMap;
    }

    public CalRecordVO getCalRecord() {
        return calRecord;
    }

    /** Result unique code -> result of the formulas that succeeded. */
    public Map<String, CalResultVO> getSumResultMap() {
        return sumResultMap;
    }

    /** Accumulator unique code -> current and total value. */
    public Map<String, AddSumVO> getAddSumMap() {
        return addSumMap;
    }
}
