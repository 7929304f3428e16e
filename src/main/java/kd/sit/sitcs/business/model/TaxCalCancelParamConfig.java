/*
 * Parameter configuration for the cancel operation: the terminate configuration plus a required
 * "data" list, whose elements are source data keys or maps holding "srcDataKey" (read by
 * TaxCalCancelHandler and CancelTaxCalHandler as temp params), plus the optional persisted head params
 * payDate, currency, calTaskNumber and calTaskName that the head step reads (the tax period comes from payDate).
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
        addDataList();
        // The head of the cancelled calculation, read like TaxCalParamConfig's; optional here.
        for (String name : new String[]{"payDate", "currency", "calTaskNumber", "calTaskName"}) {
            ParamConfig<?> head = new ParamConfig();
            computeChildrenIfAbsent(16).add(head);
            head.setName(name);
            head.setPersist(true);
        }
    }
}
