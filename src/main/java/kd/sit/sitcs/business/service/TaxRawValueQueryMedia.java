/*
 * Extends the status lookup to also return the declared tax item values for each source key. It
 * calls the parent's accept first, so dataStatus merging works unchanged, then adds the currency
 * and an "items" list. The list holds one entry per return-direction detail line, with the tax
 * category, tax item and value. The query adds a filter on the detail lines' direction, and keys
 * that match nothing still get the parent's default entry without items.
 */
package kd.sit.sitcs.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.model.TaxDataGetContext;

/**
 * <p>获取源数据服务：</p>
 * <p>输入参数：</p>
 * <p>1.calParam:计算参数（含税期）</p>
 * <ul>
 * <li>{@link TaxDataGetContext}</li>
 * </ul>
 * <p>输出参数：</p>
 * <ul>
 * <li>{@link Map} {@code bizDataOf(key)}</li>
 * </ul>
 */
public class TaxRawValueQueryMedia extends TaxRawStatusQueryMedia {

    @Override
    public String name() {
        return "taxRawValueQueryMedia";
    }

    @Override
    public Map<String, Object> accept(DynamicObject taxRawData, TaxDataGetContext taxDataGetContext) {
        // Returns the shared map for the row's raw data key, so rows with the same key add to one
        // result.
        Map<String, Object> item = super.accept(taxRawData, taxDataGetContext);
        // Overwritten on each row, so with several rows per key the last row's currency is kept.
        item.put("currency", taxRawData.getString("taxdatabasic.currency.id"));
        item.put("success", Boolean.TRUE);

        //组装申报分录数据
        DynamicObjectCollection entryEntity = taxRawData.getDynamicObjectCollection("entryentity");
        if (!CollectionUtils.isEmpty(entryEntity)) {
            // computeIfAbsent keeps one list per key, so entries from later rows with the same key
            // are appended, not replaced.
            List<Map<String, Object>> entList = (List<Map<String, Object>>)item.computeIfAbsent("items",
                k -> new ArrayList<Map<String, Object>>(entryEntity.size()));

            for (DynamicObject entry : entryEntity) {
                //只保留申报方向的分录
                if (!CalTaxTypeEnum.fromTaxByCode(entry.getString("datadirect"))) {
                    continue;
                }
                Map<String, Object> ent = new HashMap<>(8);
                // IDs are stored as strings; the category comes from the parent row, so all its
                // entries share it.
                ent.put("taxCategoryId", taxRawData.getLong("taxcategory.id") + "");
                ent.put("taxItemId", entry.getLong("taxitem.id") + "");
                String calValue = entry.getString("calvalue");
                // An empty or null calculated value falls back to the declared itemvalue; e.g.
                // calvalue "" and itemvalue "100" stores "100".
                if (StringUtils.isEmpty(calValue)) {
                    //计算值为空,取申报值
                    ent.put("itemValue", entry.getString("itemvalue"));
                } else {
                    //计算值不为空,取计算值
                    ent.put("itemValue", calValue);
                }
                entList.add(ent);
            }
        }
        return item;
    }

    @Override
    public List<QFilter> getFilters(TaxDataGetContext taxDataGetContext) {
        List<QFilter> result = super.getFilters(taxDataGetContext);
        // Restricts matching rows to those with a detail line of the RETURN direction; accept
        // still checks each line again by its direction code.
        result.add(new QFilter("entryentity.datadirect", "=", CalTaxTypeEnum.RETURN.getCode()));
        return result;
    }

    @Override
    public String getOrderBy(TaxDataGetContext taxDataGetContext) {
        return null;
    }

    @Override
    public BizMessage messageNotHint() {
        return CalFailTypeEnum.DATA_NOT_FOUND.of("data not found");
    }
}
