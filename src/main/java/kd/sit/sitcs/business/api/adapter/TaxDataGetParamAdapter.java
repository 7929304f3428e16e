/*
 * A parameter adapter type for raw tax data requests (status, values and status updates): it turns
 * the request map into a TaxDataGetContext whose units are the result maps per source data key.
 */
package kd.sit.sitcs.business.api.adapter;

import java.util.Map;

import kd.sit.sitbp.common.api.ParamAdapter;
import kd.sit.sitbp.common.model.TaxDataGetContext;

public interface TaxDataGetParamAdapter extends ParamAdapter<Map<String, Object>, Map<String, Object>, TaxDataGetContext> {

}
