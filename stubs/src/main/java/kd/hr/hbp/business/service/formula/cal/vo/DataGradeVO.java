// Stand-in for the HR platform's data grade: a lookup table of value ranges, read from a sitbs_datagrade row.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public class DataGradeVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String number;
    /** Rows in order; "low" (exclusive) and "high" (inclusive) bound the range, absent = unbounded; other keys are columns. */
    private final List<Map<String, Object>> rows;

    private DataGradeVO(String number, List<Map<String, Object>> rows) {
        this.number = number;
        this.rows = rows;
    }

    /**
     * Reads a sitbs_datagrade row: number and datagradeparam, a JSON array of rows such as
     * [{"high":36000,"rate":0.03,"deduct":0},{"low":36000,"high":144000,"rate":0.1,"deduct":2520}].
     */
    public static DataGradeVO getDataGradeVO(DynamicObject dy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String param = dy.getString("datagradeparam");
        if (param != null && !param.trim().isEmpty()) {
            for (Object row : JSON.parseArray(param)) {
                rows.add(new LinkedHashMap<>((JSONObject) row));
            }
        }
        return new DataGradeVO(dy.getString("number"), rows);
    }

    public String getNumber() {
        return number;
    }

    /** The column of the first row whose range holds value. */
    public Object lookup(BigDecimal value, String column) {
        for (Map<String, Object> row : rows) {
            Object low = row.get("low");
            Object high = row.get("high");
            if ((low == null || value.compareTo(new BigDecimal(low.toString())) > 0)
                    && (high == null || value.compareTo(new BigDecimal(high.toString())) <= 0)) {
                if (!row.containsKey(column)) {
                    throw new IllegalArgumentException("data grade " + number + " has no column " + column);
                }
                Object v = row.get(column);
                return v instanceof Number ? new BigDecimal(v.toString()) : v;
            }
        }
        throw new IllegalArgumentException("data grade " + number + " has no row for " + value.toPlainString());
    }
}
