/*
 * Pushes a new status onto raw tax data rows instead of only reading it. It reuses the parent's
 * flow, but queries the raw data entity by its own unprefixed field names and without any
 * year-month filter. accept marks each key successful, writes the status taken from the context's
 * fix parameter "status" into the loaded row, and collects each changed row in the context temp
 * parameter "tempDynamicObject". Rows are only changed in memory here; nothing in this class saves
 * them.
 */
package kd.sit.sitcs.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.model.TaxDataGetContext;

/**
 * 报税数据状态更新（含计算状态）服务
 */
public class TaxRawStatusUptMedia extends TaxRawStatusQueryMedia {

    @Override
    public String name() {
        return "taxRawStatusUptMedia";
    }

    @Override
    public Map<String, Object> accept(DynamicObject dynamicObject, TaxDataGetContext taxDataGetContext) {
        // Read without the "taxdatabasic." prefix the parent uses, because this query reads those
        // fields directly on the row.
        String rawDataKey = dynamicObject.getString("rawdatakey");
        Map<String, Object> item = taxDataGetContext.computeBizDataIfAbsent(rawDataKey,
            key -> Maps.newHashMapWithExpectedSize(4));
        Object status = taxDataGetContext.getFixParam("status");
        item.put("success", Boolean.TRUE);
        // Any value other than "0", null included, stamps the fetch time and copies the value into
        // srcstatus.
        if (!"0".equals(status)) {
            dynamicObject.set("caltaskgetdate", new Date());
            dynamicObject.set("srcstatus", status);
        } else {
            // With status "0", only rows whose task type is the tax-import code get srcstatus
            // changed; other rows are still collected below.
            if (TaxTaskTypeEnum.TAX_IMPORT.getCode().equals(dynamicObject.getString("taxtask.taxtasktype"))) {
                dynamicObject.set("srcstatus", status);
            }
        }
        // One list is shared by all calls on the same context, so it ends up holding every row
        // accepted in this run.
        List<DynamicObject> tempDynamicObjects = (List<DynamicObject>)taxDataGetContext.computeTempParamIfAbsent("tempDynamicObject",
                key -> Lists.newArrayListWithExpectedSize(16));
        tempDynamicObjects.add(dynamicObject);
        return item;
    }

    @Override
    public List<QFilter> getFilters(TaxDataGetContext taxDataGetContext) {
        // Same key, type and status filters as the parent, but with no tax period or pay date
        // restriction.
        return Lists.newArrayList(new QFilter("rawdatakey", "in",
                taxDataGetContext.getSrcDataKeyList()), new QFilter("rawtype", "=",
                taxDataGetContext.getSrcType()), new QFilter("status", "!=", "E"));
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
