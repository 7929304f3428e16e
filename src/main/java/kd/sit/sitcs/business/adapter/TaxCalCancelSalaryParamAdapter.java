/*
 * A salary parameter adapter for cancelling tax calculation. The inherited decoration already marks
 * the context as a cancel operation for operateType "cancel" and reads country, operator and
 * currency; a cancel needs nothing more.
 */
package kd.sit.sitcs.business.adapter;

import kd.sit.sitcs.business.api.adapter.TaxCalCancelParamAdapter;
import kd.sit.sitcs.business.model.BaseTaxCalSalaryParamAdapter;

public class TaxCalCancelSalaryParamAdapter extends BaseTaxCalSalaryParamAdapter implements TaxCalCancelParamAdapter {

}
