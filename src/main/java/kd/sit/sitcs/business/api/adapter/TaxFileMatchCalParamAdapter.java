/*
 * A parameter adapter type for matching the tax files of calculation data: it turns the request
 * map into a TaxDataGetContext whose units are the result maps per source data key.
 */
package kd.sit.sitcs.business.api.adapter;

import java.util.Map;

import kd.sit.sitbp.common.api.ParamAdapter;
import kd.sit.sitbp.common.model.TaxDataGetContext;

public interface TaxFileMatchCalParamAdapter extends ParamAdapter<Map<String, Object>, Map<String, Object>, TaxDataGetContext> {

}
