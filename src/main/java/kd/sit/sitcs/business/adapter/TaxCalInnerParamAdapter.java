/*
 * A parameter adapter for internal tax calculation that adds nothing to the context decoration
 * inherited from BaseTaxCalParamAdapter.
 */
package kd.sit.sitcs.business.adapter;

import java.util.Map;

import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.model.BaseTaxCalParamAdapter;

public class TaxCalInnerParamAdapter extends BaseTaxCalParamAdapter {
    @Override
    protected void decorateParamContext(TaxCalContext taxCalContext, Map<String, Object> rawParams) {
        super.decorateParamContext(taxCalContext, rawParams);
    }
}
