// Stand-in for the sibling module's calculation unit: one source data key of one tax file, with the
// request row, the file's tax data and every raw data push of the file (keyed by raw data key).
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;

public class TaxCalUnit {
    private String srcDataKey;
    private Map<String, Object> srcData;
    private Long taxFileId;
    private Long taxUnitId;
    private Long taxOrgId;
    private final Map<String, Object> extraParams = new HashMap<>();
    private TaxDataWrapper taxData;
    /** Raw data pushes of the file, newest calculation first, keyed by raw data key. */
    private final Map<String, TaxDataWrapper> taxRawDataMap = new LinkedHashMap<>();

    public String getSrcDataKey() {
        return srcDataKey;
    }

    public void setSrcDataKey(String srcDataKey) {
        this.srcDataKey = srcDataKey;
    }

    public List<String> getSrcDataKeys() {
        return srcDataKey == null ? Collections.<String>emptyList() : Collections.singletonList(srcDataKey);
    }

    public Map<String, Object> getSrcData() {
        return srcData;
    }

    public Object getSrcData(String key) {
        return srcData == null ? null : srcData.get(key);
    }

    public void setSrcData(Map<String, Object> srcData) {
        this.srcData = srcData;
    }

    public Long getTaxFileId() {
        return taxFileId;
    }

    public void setTaxFileId(Long taxFileId) {
        this.taxFileId = taxFileId;
    }

    public Long getTaxUnitId() {
        return taxUnitId;
    }

    public void setTaxUnitId(Long taxUnitId) {
        this.taxUnitId = taxUnitId;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    void setTaxOrgId(Long taxOrgId) {
        this.taxOrgId = taxOrgId;
    }

    public Object getExtraParam(String key) {
        return extraParams.get(key);
    }

    public void setExtraParam(String key, Object value) {
        extraParams.put(key, value);
    }

    public TaxDataWrapper getTaxData() {
        return taxData;
    }

    /** Sets the tax data basic row, keeping category rows already attached. */
    public void setTaxDataBasic(DynamicObject basic) {
        if (taxData == null) {
            taxData = new TaxDataWrapper(basic);
        } else {
            taxData.setBasicData(basic);
        }
    }

    public Map<String, TaxDataWrapper> getTaxRawDataMap() {
        return taxRawDataMap;
    }

    public TaxDataWrapper getRawData(String key) {
        return taxRawDataMap.get(key);
    }

    public TaxDataWrapper getTaxRawDataBasic(String key) {
        return taxRawDataMap.get(key);
    }

    /** Adds a raw data basic row under its raw data key (an existing wrapper keeps its categories). */
    public TaxDataWrapper addTaxRawDataBasic(DynamicObject basic) {
        String key = basic.getString("rawdatakey");
        TaxDataWrapper wrapper = taxRawDataMap.get(key);
        if (wrapper == null) {
            wrapper = new TaxDataWrapper(basic);
            taxRawDataMap.put(key, wrapper);
        } else {
            wrapper.setBasicData(basic);
        }
        return wrapper;
    }

    /** Adds a raw data category row to the push of its basic's raw data key. */
    public void addTaxRawData(DynamicObject rawData) {
        TaxDataWrapper wrapper = taxRawDataMap.get(rawData.getString("taxdatabasic.rawdatakey"));
        if (wrapper != null) {
            wrapper.addCategoryData(rawData);
        }
    }

    /** The push of this unit's own key. */
    public TaxDataWrapper currentRawData() {
        return taxRawDataMap.get(srcDataKey);
    }

    /** Live raw category rows of a tax category over all live pushes (cancelled ones excluded). */
    public List<DynamicObject> getEffectRawData(Long taxCategoryId) {
        List<DynamicObject> result = new ArrayList<>();
        for (TaxDataWrapper wrapper : taxRawDataMap.values()) {
            DynamicObject category = wrapper.getCategory(taxCategoryId);
            String bizStatus = category == null ? null : category.getString("bizstatus");
            if (isLive(wrapper.getBasicData()) && category != null && isLive(category)
                && !TaxDataBizStatusEnum.TO_DEL.getCode().equals(bizStatus) && !TaxDataBizStatusEnum.DO_DEL.getCode().equals(bizStatus)) {
                result.add(category);
            }
        }
        return result;
    }

    private static boolean isLive(DynamicObject obj) {
        String status = obj == null ? null : obj.getString("status");
        return obj != null && !"E".equals(status) && !"D".equals(status);
    }

    /** Prepared data of a category, as attached under the extra param "prepareData" (category id -> row). */
    @SuppressWarnings("unchecked")
    public DynamicObject getPrepareData(Long taxCategoryId) {
        Object prepared = extraParams.get("prepareData");
        return prepared instanceof Map ? ((Map<Long, DynamicObject>) prepared).get(taxCategoryId) : null;
    }

    /** The raw data key is the push calculated now. */
    public boolean isCurrentCal(String rawDataKey) {
        return srcDataKey != null && srcDataKey.equals(rawDataKey);
    }

    /**
     * The category is calculated now: it is among the request row's "taxCategoryIds", or, without
     * them, among the categories of the current push; with neither, every category is.
     */
    public boolean isCurrentCalCat(Long taxCategoryId) {
        Object ids = getSrcData("taxCategoryIds");
        if (ids instanceof Collection) {
            return ((Collection<?>) ids).contains(taxCategoryId);
        }
        TaxDataWrapper current = currentRawData();
        return current == null || current.getCategoryData().containsKey(taxCategoryId);
    }

    /** No live push of the file is newer than this unit's own key (or the key is a new push). */
    public boolean isCurrentLatest() {
        if (!taxRawDataMap.containsKey(srcDataKey)) {
            return true;
        }
        for (Map.Entry<String, TaxDataWrapper> e : taxRawDataMap.entrySet()) {
            if (isLive(e.getValue().getBasicData())) {
                return e.getKey().equals(srcDataKey);
            }
        }
        return true;
    }

    /** Number of live raw data pushes referring to the tax data. */
    public int srcRefNum() {
        int num = 0;
        for (TaxDataWrapper wrapper : taxRawDataMap.values()) {
            if (isLive(wrapper.getBasicData())) {
                num++;
            }
        }
        return num;
    }
}
