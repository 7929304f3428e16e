// Stand-in for the sibling module's tax unit model: an hbss_taxunit row, or a tax task's unit entry.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxUnitEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String name;
    private final String declareStatus;

    TaxUnitEntity(Long id, String name, String declareStatus) {
        this.id = id;
        this.name = name;
        this.declareStatus = declareStatus;
    }

    /** From an hbss_taxunit row (not declared in any task). */
    public static TaxUnitEntity newInstance(DynamicObject obj) {
        return new TaxUnitEntity(obj.getLong("id"), obj.getString("name"), null);
    }

    public String getName() {
        return name;
    }

    /** "1" when the unit is already declared in its task. */
    public String getDeclareStatus() {
        return declareStatus;
    }
}
