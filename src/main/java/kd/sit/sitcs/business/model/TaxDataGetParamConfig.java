/*
 * Parameter configuration for raw tax data requests (TaxRawDataQueryAdapter.FIXED_HEAD_KEY: country,
 * langCode, data): country and source type come from the parent, plus an optional payDate that
 * selects the tax period and a required "data" list of source data keys (or maps holding
 * "srcDataKey"), kept as a temp param. The protected constructor lets the update config add more.
 */
package kd.sit.sitcs.business.model;

import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public class TaxDataGetParamConfig extends CountryAndSrcTypeConfig<Map<String, Object>, TaxDataGetContext> {

    private static final long serialVersionUID = -6217469034950785318L;

    private static final TaxDataGetParamConfig INSTANCE = new TaxDataGetParamConfig();

    public static TaxDataGetParamConfig getInstance() {
        return INSTANCE;
    }

    protected TaxDataGetParamConfig() {
        super(false);
        List<ParamConfig<?>> paramConfigs = computeChildrenIfAbsent(16);
        ParamConfig<?> payDate = new ParamConfig();
        paramConfigs.add(payDate);
        payDate.setDataType(DataTypeEnum.DATE.name());
        payDate.setName("payDate");
        payDate.setPersist(true);

        addDataList();
    }
}
