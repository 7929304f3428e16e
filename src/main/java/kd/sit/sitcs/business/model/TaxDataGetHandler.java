/*
 * Handles raw tax data requests through a query media. The header step is the base one (source
 * type, pay date, language, tax app and period). dealData resolves the QueryMedia named by the
 * request's "queryMedia" (an extension registered under that name), loads <app>_<entity> rows with the fields the
 * context asks for, the media's filters and order, hands each row to the media's accept and then
 * lets the media fill the keys no row matched.
 */
package kd.sit.sitcs.business.model;

import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.QueryMedia;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxDataGetHandler extends BaseTaxDataHandler<Map<String, Object>, Map<String, Object>, TaxDataGetContext> {

    private static final TaxDataGetHandler INSTANCE = new TaxDataGetHandler();

    public static TaxDataGetHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public TaxDataGetContext newParam(Map<String, Object> param) {
        return new TaxDataGetContext();
    }

    @Override
    public void dealData(TaxDataGetContext context) {
        QueryMedia<Map<String, Object>, TaxDataGetContext> media = queryMedia(BaseDataConverter.toString(context.getTempParam("queryMedia")));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(context.getAppId() + "_" + context.queryEntity());
        String select = SitDataServiceHelper.toQueryProperties(context.queryInfo(), SitDataServiceHelper.DEFAULT_FILTER);
        for (DynamicObject row : helper.query(select, media.getFilters(context).toArray(new QFilter[0]), media.getOrderBy(context))) {
            media.accept(row, context);
        }
        media.dealUnHintData(context);
    }

    private static QueryMedia<Map<String, Object>, TaxDataGetContext> queryMedia(String name) {
        return ExtensionFactory.getExtensionFacotry(QueryMedia.class).getExtension(name);
    }
}
