// Stand-in for the sibling module's currency model: one bd_currency row.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class CurrencyEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String name;
    private final int amtPrecision;

    public CurrencyEntity(DynamicObject obj) {
        id = obj.getLong("id");
        name = obj.getString("name");
        amtPrecision = obj.getInt("amtprecision");
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Decimal places of amounts in this currency. */
    public int getAmtPrecision() {
        return amtPrecision;
    }
}
