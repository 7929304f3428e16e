/*
 * Looks up tax raw data rows for a set of source keys and folds them into one result map per key
 * inside the shared TaxDataGetContext. getFilters limits the query to the requested keys and
 * source type, excludes status "E", and, when a tax period or pay date is given, to one
 * year-month. accept then runs once per matching row, merging into the map stored under that row's
 * raw data key. Afterwards dealUnHintData gives every requested key that matched no row a default
 * entry, so each key ends with a result.
 */
package kd.sit.sitcs.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.QueryMedia;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.SitDateUtil;

/**
 * <p>获取报税状态服务：</p>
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
public class TaxRawStatusQueryMedia implements QueryMedia<Map<String, Object>, TaxDataGetContext> {

    public String name() {
        return "taxRawStatusQueryMedia";
    }

    @Override
    public Map<String, Object> accept(DynamicObject dynamicObject, TaxDataGetContext taxDataGetContext) {
        // Rows are grouped by this key; several rows sharing a key all merge into the same context
        // map, which computeBizDataIfAbsent creates only for the first.
        String rawDataKey = dynamicObject.getString("taxdatabasic.rawdatakey");
        Map<String, Object> item = taxDataGetContext.computeBizDataIfAbsent(rawDataKey,
            key -> Maps.newHashMapWithExpectedSize(4));

        String dataStatusOld = (String)item.get("dataStatus");
        String dataStatusNew = dynamicObject.getString("bizstatus");

        // The first row for a key fills the whole entry; later rows can only raise dataStatus,
        // compared as strings, so "1" then "3" keeps "3" while "3" then "1" still keeps "3".
        if (dataStatusOld == null) {
            item.put("success", Boolean.TRUE);
            item.put("srcDataKey", rawDataKey);
            item.put("dataStatus", dataStatusNew);
        } else if (dataStatusNew != null && dataStatusOld.compareTo(dataStatusNew) < 0) {
            //保留编码较大的状态
            item.put("dataStatus", dataStatusNew);
        }

        return item;
    }

    public List<QFilter> getFilters(TaxDataGetContext taxDataGetContext) {
        List<QFilter> qFilters = Lists.newArrayList(new QFilter("taxdatabasic.rawdatakey", "in",
            taxDataGetContext.getSrcDataKeyList()), new QFilter("taxdatabasic.rawtype", "=",
            taxDataGetContext.getSrcType()), new QFilter("status", "!=", "E"));

        // The tax period takes precedence over the pay date; with neither set, rows from all
        // months match.
        if (taxDataGetContext.getTaxPeriod() != null) {
            qFilters.add(
                new QFilter("yearmonth", "=",
                    Integer.valueOf(SitDateUtil.toYearMonth(taxDataGetContext.getTaxPeriod().getPeriodDate()))));
        } else if (taxDataGetContext.getPayDate() != null) {
            qFilters.add(new QFilter("yearmonth", "=",
                Integer.valueOf(SitDateUtil.toYearMonth(taxDataGetContext.getPayDate()))));
        }

        return qFilters;
    }

    public String getOrderBy(TaxDataGetContext taxDataGetContext) {
        return null;
    }

    public BizMessage messageNotHint() {
        // Reported when a requested key matches no row.
        return CalFailTypeEnum.DATA_NOT_FOUND.of("data not found");
    }

    public void dealUnHintData(TaxDataGetContext taxDataGetContext) {
        Set<String> srcDataKeyList = taxDataGetContext.getSrcDataKeyList();
        // A null or empty key set means nothing to fill in.
        if (CollectionUtils.isEmpty(srcDataKeyList)) {
            return;
        }

        for (String srcDataKey : srcDataKeyList) {
            Map<String, Object> data = taxDataGetContext.bizDataOf(srcDataKey);
            // Only keys that accept never touched get the default; existing entries are left as
            // they are.
            if (data == null) {
                data = Maps.newHashMapWithExpectedSize(4);
                data.put("success", Boolean.TRUE);
                data.put("srcDataKey", srcDataKey);
                // Unmatched keys are still marked successful, with the BACK status code.
                data.put("dataStatus", TaxDataBizStatusEnum.BACK.getCode());
                taxDataGetContext.addBizData(srcDataKey, data);
            }
        }
    }
}
