/*
 * Turns a raw parameter map into a tax-calculation context, with cached contexts kept in the
 * "sitcs" app cache under the map's "operateKey". Decoration takes the batch key out of the
 * temporary params and marks the context as a cancel operation when the operation type is "cancel"
 * or "terminate".
 */
package kd.sit.sitcs.business.model;

import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.sit.sitbp.common.model.CacheParamAdapter;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

import org.apache.commons.collections.MapUtils;

public abstract class BaseTaxCalParamAdapter
    extends CacheParamAdapter<TaxCalUnit, Map<String, Object>, TaxCalContext> {

    @Override
    protected void decorateParamContext(TaxCalContext taxCalContext, Map<String, Object> rawParam) {
        taxCalContext.dataBatchKey(BaseDataConverter.toString(taxCalContext.removeTempParam("dataBatchKey")));
        Object operateType = taxCalContext.getOperateType();
        // An operation type already set on the context wins, and the raw map is read only when it
        // is null.
        if (operateType == null) {
            operateType = rawParam.get("operateType");
        }
        if ("cancel".equals(operateType) || "terminate".equals(operateType)) {// 作废和终止是一个意思
            taxCalContext.setCancelOp(true);
        }
    }

    protected IAppCache cache() {
        return AppCache.get("sitcs");
    }

    @Override
    protected String cacheKey(Map<String, Object> param) {
        return MapUtils.getString(param, "operateKey");
    }
}
