/*
 * A salary parameter adapter for terminating tax calculation that extends the inherited context
 * decoration with a fail-fast flag read from the raw parameters.
 */
package kd.sit.sitcs.business.adapter;

import java.util.Map;

import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.adapter.TerminateTaxCalParamAdapter;
import kd.sit.sitcs.business.model.BaseTaxCalSalaryParamAdapter;

public class TerminateTaxCalSalaryParamAdapter extends BaseTaxCalSalaryParamAdapter implements TerminateTaxCalParamAdapter {

    @Override
    protected void decorateParamContext(TaxCalContext taxCalContext, Map<String, Object> rawParams) {
        super.decorateParamContext(taxCalContext, rawParams);
        // remove() takes failFast out of rawParams so later handling never sees it, and
        // Boolean.FALSE is passed as the converter's fallback when the key is absent.
        taxCalContext.failFast(BaseDataConverter.convert(rawParams.remove("failFast"), Boolean.class, Boolean.FALSE));
    }

}
