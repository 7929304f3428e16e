/*
 * An API adapter for raw tax data updates whose fixed header keys add status to those used for
 * queries.
 */
package kd.sit.sitcs.business.api.adapter;

import java.util.Map;
import java.util.Set;

import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.sit.sitbp.common.api.ApiAdapter;
import kd.sit.sitbp.common.model.ApiParam;

public interface TaxRawDataUpdateAdapter extends ApiAdapter<ApiParam, Map<String, Object>> {
    Set<String> FIXED_HEAD_KEY = ImmutableSetUtil.of("country", "langCode", "data", "status");
}
