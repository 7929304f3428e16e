/*
 * Specializes the base tax calculation service for the "itc" app. The constructor loads the select
 * field lists of the four itc raw-data and data entities into inherited fields. Raw-data
 * validation rejects a unit whose tax file taxpayer type differs from the category's taxpayer
 * type. Before saving locally calculated data, each unit's basic data gets taxdeductusestatus NO,
 * which changes to YES when any source record holds one specific category entry whose status is
 * not "E".
 */
package kd.sit.sitcs.business.service.app;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;

public class ItcTaxCalAppServiceImpl extends BaseTaxCalAppServiceImpl {

    public ItcTaxCalAppServiceImpl() {
        super("itc");
        this.rawDataBasicFields = SITBaseDataHelper.getSelectProperties("itc_taxrawdatabasic");
        this.rawDataFields = SITBaseDataHelper.getSelectProperties("itc_taxrawdata");
        this.dataBasicFields = SITBaseDataHelper.getSelectProperties("itc_taxdatabasic");
        this.dataFields = SITBaseDataHelper.getSelectProperties("itc_taxdata");
    }

    @Override
    protected boolean extraValidateRawData(DynamicObject taxRawData, TaxCalUnit calUnit, TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Long taxCategoryId) {
        // The taxpayer check is skipped when the category is unknown to the task or the unit has
        // no "TF" extra param.
        TaxCategoryEntity categoryEntity = taskEntity.getTaxCategory(taxCategoryId);
        @SuppressWarnings("unchecked")
        Map<String, Object> taxFile = (Map<String, Object>) calUnit.getExtraParam("TF");
        // nullSafeEquals treats two nulls as equal, so this fails only when exactly one id is null
        // or the two differ. A failure marks the raw data "E" and returns false.
        if (categoryEntity != null && taxFile != null && !ObjectUtils.nullSafeEquals(taxFile.get(appId + "_employment.taxpayertype.id"), categoryEntity.getTaxpayerTypeId())) {
            taxCalContext.doBizFailByDataKey(calUnit.getSrcDataKey(), CalFailTypeEnum.CAT_TAXPAYER_NOT_MATCH, ResManager.loadKDString("个税种类所属的纳税人类型和档案不匹配。", "BaseTaxCalAppServiceImpl_107", "sit-sitcs-business", new Object[0]));
            taxRawData.set("status", "E");
            return false;
        }
        return true;
    }

    @Override
    protected void extraDataDealBeforeSave(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        // Tasks that are not calculated locally keep whatever taxdeductusestatus they already
        // have.
        if (!taskEntity.isLocalCal()) {
            return;
        }

        for (Map.Entry<String, TaxCalUnit> groupEntry : dataMap.entrySet()) {
            TaxCalUnit calUnit = groupEntry.getValue();
            TaxDataWrapper taxData = calUnit.getTaxData();
            DynamicObject basicData = taxData.getBasicData();
            // NO is the default, so units without source data, and cancels with one source, end as
            // NO.
            basicData.set("taxdeductusestatus", YesOrNoEnum.NO.getCode());
            Map<String, TaxDataWrapper> srcDataMap = calUnit.getTaxRawDataMap();
            if (CollectionUtils.isEmpty(srcDataMap)) {
                continue;
            }

            if (taxCalContext.isCancelOp() && srcDataMap.size() == 1) {
                basicData.set("taxdeductusestatus", YesOrNoEnum.NO.getCode());
                continue;
            }

            for (Map.Entry<String, TaxDataWrapper> srcEntry : srcDataMap.entrySet()) {
                TaxDataWrapper srcData = srcEntry.getValue();
                if (srcData == null) {
                    continue;
                }
                Map<Long, DynamicObject> srcDataCatMap = srcData.getCategoryData();
                for (Map.Entry<Long, DynamicObject> srcDataCatEntry : srcDataCatMap.entrySet()) {
                    DynamicObject srcDataCat = srcDataCatEntry.getValue();
                    // Rows marked "E" do not count. The break leaves only this source's category
                    // loop, but once YES is set no later step clears it.
                    if (1103448745745409024L == srcDataCatEntry.getKey() && !"E".equals(srcDataCat.getString("status"))) {
                        basicData.set("taxdeductusestatus", YesOrNoEnum.YES.getCode());
                        break;
                    }
                }
            }
        }
    }
}
