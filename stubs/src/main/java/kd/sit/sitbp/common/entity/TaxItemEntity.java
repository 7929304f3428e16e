// Stand-in for the sibling module's tax item model: one sitbs_taxitem row.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class TaxItemEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private HashMap<String, String> name;
    private Long datatypeId;
    private Long dataRoundId;
    private int dataPrecisionScale;
    private Long caltaxtypeId;

    public static TaxItemEntity newInstance(DynamicObject obj) {
        TaxItemEntity item = new TaxItemEntity();
        item.id = obj.getLong("id");
        LocaleString ls = obj.getLocaleString("name");
        item.name = ls == null ? new HashMap<>() : new HashMap<>(ls);
        item.datatypeId = obj.getLong("datatype.id");
        item.dataRoundId = obj.getLong("dataround.id");
        // own precision when set, else the amount precision of the item's currency
        item.dataPrecisionScale = obj.getLong("dataprecision.id") != 0L ? obj.getInt("dataprecision.scale")
                : obj.getInt("currency.amtprecision");
        item.caltaxtypeId = obj.getLong("caltaxtype.id");
        return item;
    }

    public Long getId() {
        return id;
    }

    /** Multilingual name: locale -> text. */
    public Map<String, String> getName() {
        return name;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public int getDataPrecisionScale() {
        return dataPrecisionScale;
    }

    public Long getCaltaxtypeId() {
        return caltaxtypeId;
    }
}
