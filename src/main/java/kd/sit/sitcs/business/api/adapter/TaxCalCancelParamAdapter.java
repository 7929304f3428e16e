/*
 * A marker parameter adapter type for cancelling (rolling back) tax calculation, adding no methods
 * of its own.
 */
package kd.sit.sitcs.business.api.adapter;

import java.util.Map;

import kd.sit.sitbp.common.api.ParamAdapter;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;

public interface TaxCalCancelParamAdapter extends ParamAdapter<TaxCalUnit, Map<String, Object>, TaxCalContext> {

}
