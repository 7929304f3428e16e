/*
 * Rolls back (cancels) earlier tax calculations. The header step marks the context as a cancel,
 * runs the base header, then records a rollback tax-task entry through the app's report service.
 * The body step matches each requested source data key to stored raw data, builds a calculation
 * unit per key, loads the tax tasks that are not loaded yet, and fails keys with no stored data as
 * already deleted. The body depends on the app id and tax period set by the header, so the header
 * must run first.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.BaseTaxCalSupplier;
import kd.sit.sitcs.business.api.TaxCalCancelTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.api.app.TaxReportAppService;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;

/**
 *  个税计算作废执行单元
 *
 */
public class TaxCalCancelHandler
    extends BaseTaxCalHandler {

    /**
     * A single shared instance is exposed through getInstance, so the handler keeps no per-call
     * state in fields; all state lives in the context.
     */
    private static final TaxCalCancelHandler INSTANCE = new TaxCalCancelHandler();

    public static TaxCalCancelHandler getInstance() {
        return INSTANCE;
    }

    /**
     * 准备作废处理的头信息，生成个税任务的作废记录
     */
    @Override
    public void prepareHead(TaxCalContext taxCalContext) {
        // The cancel flag is set before the base header runs, so it is already on the context
        // during that step.
        taxCalContext.setCancelOp(true);
        super.prepareHead(taxCalContext);
        TaxReportAppService sitAppReportService =
            TaxReportAppService.lookUpSitAppReportService(taxCalContext.getAppId());
        if (sitAppReportService == null) {
            // A failure is added only if the context has not already failed, so an earlier error
            // message is kept.
            if (!adaptNotExistsAsSuccess() && taxCalContext.isSuccess()) {
                Long countryId = taxCalContext.getCountry();
                taxCalContext.requestFail(
                    ResManager.loadKDString("国家{0}没有匹配的个税应用", "SalaryTaxCalCalParamAdapter_0",
                        "sit-sitbp-business", new Object[]{countryId}));
            }
        } else {
            // The rollback entry is written for the task as a whole, before any calculation units
            // are built.
            sitAppReportService.generateTaxTaskRecord(taxCalContext, CalOpTypeEnum.CAL_ROLLBACK);
        }
    }

    /**
     * 准备作废的计算单元：按源数据标识匹配中间数据，加载相关个税任务，未匹配的数据标记为已删除
     */
    @Override
    public void prepareBody(TaxCalContext taxCalContext) {
        // Each element is either a map with a "srcDataKey" entry or a bare key; for example ["A",
        // {srcDataKey: "B", x: 1}] gives dataMap {A: {srcDataKey: "A"}, B: {srcDataKey: "B", x:
        // 1}}. If a key repeats, the last element wins in dataMap while srcDataKeys keeps every
        // copy.
        List<Object> tempData =
            (List<Object>)taxCalContext.removeTempParam("data");
        Map<String, Map<String, Object>> dataMap = Maps.newHashMapWithExpectedSize(tempData.size());
        List<String> srcDataKeys = Lists.newArrayListWithCapacity(tempData.size());

        for (Object param : tempData) {
            if (param instanceof Map) {
                Map<String, Object> map =
                    (Map<String, Object>)param;
                String srcDataKey = BaseDataConverter.toString(map.get("srcDataKey"));
                srcDataKeys.add(srcDataKey);
                dataMap.put(srcDataKey, map);
            } else {
                String srcDataKey = BaseDataConverter.toString(param);
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
                map.put("srcDataKey", srcDataKey);
                srcDataKeys.add(srcDataKey);
                dataMap.put(srcDataKey, map);
            }
        }

        String appId = taxCalContext.getAppId();
        Set<Long> taxTaskIds = Sets.newHashSetWithExpectedSize(8);
        Map<String, TaxCalUnit> calUnitMap = taxCalContext.computeBizDataIfAbsent(srcDataKeys.size());
        // Without an app id or a tax period nothing is queried, so every requested key stays in
        // dataMap and later fails as already deleted.
        if (!StringUtils.isEmpty(appId) && taxCalContext.getTaxPeriod() != null) {
            TaxCalAppService taxCalService = TaxCalAppService.lookUpTaxCalAppService(appId);
            List<DynamicObject> taxRawDataBasics =
                taxCalService.queryRawDataBasicBySrcDataKey(taxCalContext, srcDataKeys);
            if (!CollectionUtils.isEmpty(taxRawDataBasics)) {
                Map<Long, List<String>> dataKeyOfTaskMap = Maps.newHashMapWithExpectedSize(8);
                taxCalContext.dataKeyOfTaskMap(dataKeyOfTaskMap);
                Map<String, Long> taxFileOfDataKey =
                    taxCalContext.computeTaxFileOfDataKeyIfAbsent(taxRawDataBasics.size());
                Map<Long, String> dataKeyOfTaxFile =
                    taxCalContext.computeDataKeyOfTaxFileIfAbsent(taxRawDataBasics.size());
                for (DynamicObject taxRawDataBasic : taxRawDataBasics) {
                    long taxFileId = taxRawDataBasic.getLong("taxfile.boid");
                    long taxTaskId = taxRawDataBasic.getLong("taxtask.id");
                    long taxUnitId = taxRawDataBasic.getLong("taxunit.id");
                    String srcDataKey = taxRawDataBasic.getString("rawdatakey");
                    taxFileOfDataKey.put(srcDataKey, taxFileId);
                    dataKeyOfTaxFile.put(taxFileId, srcDataKey);
                    // 检查是否需要加载个税任务
                    if (!taxCalContext.isTaxUnitLoaded(taxUnitId)) {
                        taxTaskIds.add(taxTaskId);
                    }
                    List<String> srcDataKeyOfTask =
                        dataKeyOfTaskMap.computeIfAbsent(taxTaskId,
                            k -> Lists.newArrayListWithExpectedSize(taxRawDataBasics.size()));
                    srcDataKeyOfTask.add(srcDataKey);
                    // Matched keys are removed here, so whatever is left in dataMap afterwards is
                    // a key with no stored raw data; in the example above, a row for B alone
                    // leaves A to fail.
                    Map<String, Object> srcData = dataMap.remove(srcDataKey);
                    if (srcData != null) {
                        // The tax file id is added to the caller's own data map, so later steps
                        // see it in the unit's source data.
                        srcData.put("taxFileId", taxFileId);
                    }
                    TaxCalUnit calUnit = new TaxCalUnit();
                    calUnitMap.put(srcDataKey, calUnit);
                    calUnit.setTaxFileId(taxFileId);
                    calUnit.setTaxUnitId(taxUnitId);
                    calUnit.setSrcDataKey(srcDataKey);
                    calUnit.setSrcData(srcData);
                }
            }
        }
        if (!dataMap.isEmpty()) {
            for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
                // Unmatched keys still get a unit holding only the key, so every requested key has
                // an entry in calUnitMap for the failure to attach to.
                TaxCalUnit calUnit = new TaxCalUnit();
                String srcDataKey = entry.getKey();
                calUnitMap.put(srcDataKey, calUnit);
                calUnit.setSrcDataKey(entry.getKey());
            }
            taxCalContext.bizFailByDataKeys(CalFailTypeEnum.RE_DELETE.of(ResManager.loadKDString("数据已删除，不可重复删除。", "TaxCalCancelHandler_1", "sit-sitcs-business", new Object[0])), dataMap.keySet());
        }
        // An empty set means every unit's tax unit was already loaded, or nothing matched, so the
        // task query and report generation are skipped.
        if (!CollectionUtils.isEmpty(taxTaskIds)) {
            TaxTaskAppService taxTaskAppService = TaxTaskAppService.lookUpTaxTaskAppService(appId);
            List<TaxTaskEntity> taxTaskEntities = taxTaskAppService.queryTaxTasks(taxTaskIds);
            Map<Long, TaxTaskEntity> taskEntityMap = taxCalContext.computeTaxTaskIfAbsent(taxTaskEntities.size());
            Map<Long, Long> taxTaskOfTaxUnitMap = taxCalContext.computeTaxTaskOfTaxUnitIfAbsent(16);
            Map<Long, TaxTaskEntity> localCalTaskEntityMap = Maps.newHashMapWithExpectedSize(taxTaskEntities.size());
            Map<Long, TaxUnitEntity> taxUnitMap = Maps.newLinkedHashMapWithExpectedSize(16);
            for (TaxTaskEntity taxTaskEntity : taxTaskEntities) {
                Long taxTaskId = taxTaskEntity.getId();
                taskEntityMap.put(taxTaskId, taxTaskEntity);
                // Each task that is found is removed from the set, so the ids left afterwards are
                // tasks that no longer exist.
                taxTaskIds.remove(taxTaskId);
                Map<Long, TaxUnitEntity> taxUnits = taxTaskEntity.getTaxUnitMap();
                for (Map.Entry<Long, TaxUnitEntity> entry : taxUnits.entrySet()) {
                    // Each tax unit is linked back to its task, and all units from all tasks are
                    // collected in order into one map that replaces the context's tax unit map.
                    taxTaskOfTaxUnitMap.put(entry.getKey(), taxTaskId);
                    taxUnitMap.put(entry.getKey(), entry.getValue());
                }
                // Only tasks calculated locally need their shared task information fetched.
                if (taxTaskEntity.isLocalCal()) {
                    localCalTaskEntityMap.put(taxTaskId, taxTaskEntity);
                }
            }
            if (!taxTaskIds.isEmpty()) {
                for (Long taxTaskId : taxTaskIds) {
                    taxCalContext.taxTaskFail(
                            CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(ResManager.loadKDString("个税任务{0}被删除。", "TaxCalCancelHandler_107", "sit-sitcs-business", new Object[]{taxTaskId})), taxTaskId);
                }
            }
            taxCalContext.setTaxUnitMap(taxUnitMap);
            if (!CollectionUtils.isEmpty(localCalTaskEntityMap)) {
                fetchCommonInfoOfTaxTask(taxTaskAppService, taxCalContext, localCalTaskEntityMap);
            }

            TaxReportAppService sitAppReportService =
                TaxReportAppService.lookUpSitAppReportService(taxCalContext.getAppId());
            // The rollback calculation report is generated from every loaded task, including tasks
            // whose units were marked failed above; without a report service, as in prepareHead,
            // there is none.
            if (sitAppReportService != null) {
                sitAppReportService.generateTaxCalReport(taxCalContext, taxTaskEntities, CalOpTypeEnum.CAL_ROLLBACK);
            }
        }
    }

    @Override
    protected Class<? extends BaseTaxCalSupplier> taskClass() {
        // Cancels are run by the cancel-task supplier.
        return TaxCalCancelTaskSupplier.class;
    }

    @Override
    protected boolean adaptNotExistsAsSuccess() {
        // A missing tax app or tax period does not fail a cancel request; with no app or period
        // the body step marks every requested key as already deleted.
        return true;
    }
}
