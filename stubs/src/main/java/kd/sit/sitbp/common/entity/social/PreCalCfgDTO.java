// Stand-in for the pre-calculation configuration of a social task (cached Base64 under the task id).
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Map;

public class PreCalCfgDTO implements Serializable {
    /** Welfare type id -> parameter configuration. */
    private Map<Long, InsuredParamConfigDTO> insuredParamConfigMap;
    /** Standard id (boid) -> standard. */
    private Map<Long, InsuredStandardDTO> insuredStandardMap;

    public Map<Long, InsuredParamConfigDTO> getInsuredParamConfigMap() { return insuredParamConfigMap; }
    public void setInsuredParamConfigMap(Map<Long, InsuredParamConfigDTO> m) { this.insuredParamConfigMap = m; }
    public Map<Long, InsuredStandardDTO> getInsuredStandardMap() { return insuredStandardMap; }
    public void setInsuredStandardMap(Map<Long, InsuredStandardDTO> m) { this.insuredStandardMap = m; }
}
