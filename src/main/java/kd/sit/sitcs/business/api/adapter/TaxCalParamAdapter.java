/*
 * Adapts raw map parameters into tax calculation units, and also returns a completed parameter map
 * from a partial one.
 */
package kd.sit.sitcs.business.api.adapter;

import java.util.Map;

import kd.sit.sitbp.common.api.ParamAdapter;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;

public interface TaxCalParamAdapter extends ParamAdapter<TaxCalUnit, Map<String, Object>, TaxCalContext> {

    Map<String, Object> fetchCompleteParam(Map<String, Object> param);
}
