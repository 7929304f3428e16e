/*
 * Parameter configuration for updating the source status of raw tax data
 * (TaxRawDataUpdateAdapter.FIXED_HEAD_KEY): the data-get parameters plus a required "status", kept
 * as a fix param for TaxRawStatusUptMedia.
 */
package kd.sit.sitcs.business.model;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public class TaxDataStatusUptParamConfig extends TaxDataGetParamConfig {

    private static final long serialVersionUID = 2390842561764830418L;

    private static final TaxDataStatusUptParamConfig INSTANCE = new TaxDataStatusUptParamConfig();

    public static TaxDataStatusUptParamConfig getInstance() {
        return INSTANCE;
    }

    private TaxDataStatusUptParamConfig() {
        ParamConfig<?> status = new ParamConfig();
        computeChildrenIfAbsent(16).add(status);
        status.setDataType(DataTypeEnum.STRING.name());
        status.setName("status");
        status.setPersist(true);
        status.setRequired(true);
    }
}
