/*
 * The tax-calculation service that other modules and the module's consumers call by class: it
 * calculates, validates, cancels and terminates tax runs and reads or updates raw tax data.
 */
package kd.sit.sitcs.business.api.biz;

import java.util.Map;

import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BaseResult;

public interface TaxCalService extends BizService {

    Map<String, Object> matchCalTaxFiles(Map<String, Object> params);

    Map<String, Object> calculate(Map<String, Object> params);

    Map<String, Object> cancelCalculate(Map<String, Object> params);

    Map<String, Object> calculatePreValidate(Map<String, Object> params);

    Map<String, Object> cancelCalculatePreValidate(Map<String, Object> params);

    Map<String, Object> getDataStatus(Map<String, Object> cond);

    Map<String, Object> getDataValue(Map<String, Object> cond);

    Map<String, Object> updateSrcDataStatus(Map<String, Object> cond);

    BaseResult<TaxCalContext> taxCalValid(Map<String, Object> params);

    BaseResult<TaxCalContext> taxCal(Map<String, Object> params);

    BaseResult<TaxCalContext> cancelTaxCal(Map<String, Object> params);

    BaseResult<TaxCalContext> terminateTaxCal(Map<String, Object> params);

    BaseResult<TaxCalContext> triggerCalculate(Map<String, Object> params);

    Map<String, Object> releaseOpResource(Map<String, Object> params);

    Map<String, Object> deleteData(Map<String, Object> cond);
}
