// Stand-in for an insured standard as configured for a task: version id, name, tables by welfare type.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Map;

public class InsuredStandardDTO implements Serializable {
    private Long vid;
    private String name;
    /** Welfare type id -> table. */
    private Map<Long, InsuredStandardTableDTO> insuredStandardTableMap;

    public Long getVid() { return vid; }
    public void setVid(Long vid) { this.vid = vid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Map<Long, InsuredStandardTableDTO> getInsuredStandardTableMap() { return insuredStandardTableMap; }
    public void setInsuredStandardTableMap(Map<Long, InsuredStandardTableDTO> m) { this.insuredStandardTableMap = m; }
}
