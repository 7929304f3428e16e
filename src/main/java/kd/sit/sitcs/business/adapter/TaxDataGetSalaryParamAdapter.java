/*
 * A salary parameter adapter for raw tax data requests. Each request is adapted afresh (no cache
 * key): decoration takes the country out of the fixed params and converts it to Long, so the
 * handler's header step can resolve the country's tax app and period.
 */
package kd.sit.sitcs.business.adapter;

import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.sit.sitbp.common.model.CacheParamAdapter;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.adapter.TaxDataGetParamAdapter;

public class TaxDataGetSalaryParamAdapter extends CacheParamAdapter<Map<String, Object>, Map<String, Object>, TaxDataGetContext>
    implements TaxDataGetParamAdapter {

    @Override
    protected void decorateParamContext(TaxDataGetContext context, Map<String, Object> rawParam) {
        context.setCountry(BaseDataConverter.convert(context.removeFixParam("country"), Long.class));
    }

    @Override
    protected String cacheKey(Map<String, Object> param) {
        return null;
    }

    @Override
    protected IAppCache cache() {
        return AppCache.get("sitcs");
    }
}
