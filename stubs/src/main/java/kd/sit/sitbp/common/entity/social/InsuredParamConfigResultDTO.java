// Stand-in for the configuration of one insurance item: data source ("P"/"U" base, "T" standard, "C"/"R" rule), rule, type.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class InsuredParamConfigResultDTO implements Serializable {
    private String calRule;
    private String dataSource;
    private Long dataTypeId;
    private Long insuranceProId;
    private Long insuredItemId;
    private String name;
    private boolean useRoundType;

    public String getCalRule() { return calRule; }
    public void setCalRule(String calRule) { this.calRule = calRule; }
    public String getDataSource() { return dataSource; }
    public void setDataSource(String dataSource) { this.dataSource = dataSource; }
    public Long getDataTypeId() { return dataTypeId; }
    public void setDataTypeId(Long id) { this.dataTypeId = id; }
    public Long getInsuranceProId() { return insuranceProId; }
    public void setInsuranceProId(Long id) { this.insuranceProId = id; }
    public Long getInsuredItemId() { return insuredItemId; }
    public void setInsuredItemId(Long id) { this.insuredItemId = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isUseRoundType() { return useRoundType; }
    public void setUseRoundType(boolean useRoundType) { this.useRoundType = useRoundType; }

    @Override
    public String toString() {
        return "InsuredParamConfigResultDTO{item=" + insuredItemId + ", name=" + name + ", dataSource=" + dataSource + ", calRule=" + calRule + "}";
    }
}
