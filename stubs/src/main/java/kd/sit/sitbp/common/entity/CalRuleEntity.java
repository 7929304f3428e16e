// Stand-in for the sibling module's calculation rule model: one sitbs_calrule version with its items.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CalRuleEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private final Map<Long, Long> taxItemFormulaMap = new LinkedHashMap<>();

    /** Reads id and the item entry (taxitem -> formula boid), in entry order. */
    public CalRuleEntity initBy(DynamicObject calRuleDy) {
        id = calRuleDy.getLong("id");
        taxItemFormulaMap.clear();
        for (DynamicObject row : calRuleDy.getDynamicObjectCollection("calruleitementry")) {
            taxItemFormulaMap.put(row.getLong("taxitem.id"), row.getLong("formula.id"));
        }
        return this;
    }

    public Long getId() {
        return id;
    }

    /** Tax item id -> formula boid. */
    public Map<Long, Long> getTaxItemFormulaMap() {
        return taxItemFormulaMap;
    }
}
