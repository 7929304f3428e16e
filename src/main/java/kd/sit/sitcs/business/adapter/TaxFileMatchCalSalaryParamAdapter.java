/*
 * A salary parameter adapter for matching tax files: after the data-get decoration, each row of the
 * "data" temp param has its taxFile turned into the Long field taxFileId, as TaxCalSalaryParamAdapter
 * does for a calculation.
 */
package kd.sit.sitcs.business.adapter;

import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.adapter.TaxFileMatchCalParamAdapter;

public class TaxFileMatchCalSalaryParamAdapter extends TaxDataGetSalaryParamAdapter implements TaxFileMatchCalParamAdapter {

    @Override
    protected void decorateParamContext(TaxDataGetContext context, Map<String, Object> rawParam) {
        super.decorateParamContext(context, rawParam);
        for (Map<String, Object> datum : (List<Map<String, Object>>) context.getTempParam("data")) {
            datum.put("taxFileId", BaseDataConverter.convert(datum.remove("taxFile"), Long.class, 0L));
        }
    }
}
