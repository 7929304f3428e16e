/*
 * Parameter configuration for the cancel operation: the terminate configuration plus a required
 * "data" list, whose elements are source data keys or maps holding "srcDataKey" (read by
 * TaxCalCancelHandler and CancelTaxCalHandler as temp params).
 */
package kd.sit.sitcs.business.model;

import kd.sit.sitbp.common.model.ParamConfig;

public class TaxCalCancelParamConfig extends TaxCalTerminateParamConfig {

    private static final long serialVersionUID = 4151794064218215733L;

    private static final TaxCalCancelParamConfig INSTANCE = new TaxCalCancelParamConfig();

    public static TaxCalCancelParamConfig getInstance() {
        return INSTANCE;
    }

    private TaxCalCancelParamConfig() {
        super(true);
        ParamConfig<?> data = new ParamConfig();
        computeChildrenIfAbsent(16).add(data);
        data.setDataType("list");
        data.setName("data");
        data.setRequired(true);
    }
}
