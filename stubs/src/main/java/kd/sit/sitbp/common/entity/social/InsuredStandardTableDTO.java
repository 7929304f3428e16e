// Stand-in for the part of an insured standard covering one welfare type: its insurance items.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Set;

public class InsuredStandardTableDTO implements Serializable {
    private Set<Long> insuredItemIdSet;
    private String insuredTypeName;

    public Set<Long> getInsuredItemIdSet() { return insuredItemIdSet; }
    public void setInsuredItemIdSet(Set<Long> ids) { this.insuredItemIdSet = ids; }
    public String getInsuredTypeName() { return insuredTypeName; }
    public void setInsuredTypeName(String name) { this.insuredTypeName = name; }
}
