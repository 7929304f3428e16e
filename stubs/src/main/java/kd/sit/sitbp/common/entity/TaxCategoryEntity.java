// Stand-in for the sibling module's tax category model: one sitbs_taxcategory row.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class TaxCategoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private LocaleString name;
    private Long taxpayerTypeId;

    public static TaxCategoryEntity newInstance(DynamicObject obj) {
        TaxCategoryEntity cat = new TaxCategoryEntity();
        cat.id = obj.getLong("id");
        cat.number = obj.getString("number");
        cat.name = obj.getLocaleString("name");
        cat.taxpayerTypeId = obj.getLong("taxpayertype.id");
        return cat;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getNameLocaleString() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Long getTaxpayerTypeId() {
        return taxpayerTypeId;
    }

    public void setTaxpayerTypeId(Long taxpayerTypeId) {
        this.taxpayerTypeId = taxpayerTypeId;
    }
}
