// Stand-in for the parameter configuration of one welfare type: its ordered item configurations.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.LinkedHashMap;

public class InsuredParamConfigDTO implements Serializable {
    private Long currencyId;
    private String name;
    /** Insurance item id -> configuration, in calculation order. */
    private LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap;

    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long id) { this.currencyId = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public LinkedHashMap<Long, InsuredParamConfigResultDTO> getParamConfigResultMap() { return paramConfigResultMap; }
    public void setParamConfigResultMap(LinkedHashMap<Long, InsuredParamConfigResultDTO> m) { this.paramConfigResultMap = m; }
}
