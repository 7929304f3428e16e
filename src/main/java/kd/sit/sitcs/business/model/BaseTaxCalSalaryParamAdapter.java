/*
 * Adds salary-specific decoration on top of the base adapter: once the base step has run, a
 * changed context has its country, operator and currency taken out of the fixed params and
 * converted to Long.
 */
package kd.sit.sitcs.business.model;

import java.util.Map;

import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @Description 工资薪金个税业务上下文抽象
 *
 */
public abstract class BaseTaxCalSalaryParamAdapter
    extends BaseTaxCalParamAdapter {

    @Override
    protected void decorateParamContext(TaxCalContext taxCalContext, Map<String, Object> rawParams) {
        super.decorateParamContext(taxCalContext, rawParams);
        // Only a changed context is re-read, so one that is not changed keeps the country and
        // operator it already holds.
        if (taxCalContext.isChanged()) {
            taxCalContext.setCountry(
                BaseDataConverter.convert(taxCalContext.removeFixParam("country"), Long.class));
            taxCalContext.setOperator(
                BaseDataConverter.convert(taxCalContext.removeFixParam("operator"), Long.class));
            // The raw currency is removed and stored again as "rawCurrencyId", so the "currencyId"
            // key stays free for the currency of the country's tax app.
            Object rawCurrencyId = taxCalContext.removeFixParam("currency");
            if (rawCurrencyId != null) {
                taxCalContext.addFixParam("rawCurrencyId", BaseDataConverter.convert(rawCurrencyId, Long.class));
            }
        }
    }

}
