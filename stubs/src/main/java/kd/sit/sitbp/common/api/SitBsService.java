// Stand-in for the sibling module's base-data and mutex service of the tax calculation.
package kd.sit.sitbp.common.api;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.model.TaxCalContext;

public interface SitBsService extends BizService {
    DynamicObject queryAppInfoByCountryId(Long countryId);

    Map<Long, TaxItemEntity> queryTaxItemsOfCats(Collection<Long> catIds);

    Map<Long, TaxCategoryEntity> queryTaxCategories(Collection<Long> catIds, Long country);

    void queryAccumulators(TaxCalContext ctx);

    Map<Long, TaxUnitEntity> queryTaxUnit(Collection<Long> taxUnitIds);

    TaxPeriodEntity queryTaxPeriod(Long country, Date payDate);

    void lockTaxCalData(TaxCalContext ctx);

    void releaseMutexByDataFlags(Collection<Long> dataIds, String operateKey, String dataBatchKey);
}
