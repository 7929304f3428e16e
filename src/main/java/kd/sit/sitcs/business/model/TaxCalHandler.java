/*
 * Prepares the head and body of a tax calculation on a shared TaxCalContext. prepareHead runs the
 * parent head step and writes a tax task record for the calculate operation only if that step left
 * the context successful. prepareBody takes the "data" rows out of the context and fails rows
 * whose flags or items are invalid. It collects tax categories per tax unit and loads units and
 * tax tasks the context does not yet hold, calling the remote creatTaxTaskByTaxTaskTpl service
 * when units still lack a task. It then fails declared units and ended tasks, adds new categories
 * to open tasks, reports the changed tasks and groups all row keys into calculation units.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitcs.business.api.BaseTaxCalSupplier;
import kd.sit.sitcs.business.api.TaxCalTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxReportAppService;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;

/**
 * 个税计算处理类
 *
 */
public class TaxCalHandler extends BaseTaxCalHandler {

    private static final TaxCalHandler INSTANCE = new TaxCalHandler();

    public static TaxCalHandler getInstance() { return INSTANCE; }

    @Override
    public void prepareHead(TaxCalContext taxCalContext) {
        super.prepareHead(taxCalContext);
        // A failure in the parent head step stops here, so no tax task record is written for a
        // failed context.
        if (!taxCalContext.isSuccess()) {
            return;
        }
        String appId = taxCalContext.getAppId();
        TaxReportAppService sitAppReportService = TaxReportAppService.lookUpSitAppReportService(appId);
        sitAppReportService.generateTaxTaskRecord(taxCalContext, CalOpTypeEnum.CALCULATE);
    }

    @Override
    public void prepareBody(TaxCalContext taxCalContext) {
        // The rows are removed from the temp params, not just read, so the context does not keep
        // them after this step. Each row is a map with taxUnitId, srcDataKey, an optional success
        // flag and message, and an optional items list.
        List<Map<String, Object>> data = (List<Map<String, Object>>)taxCalContext.removeTempParam("data");
        Set<Long> newTaxUnitSet = Sets.newHashSetWithExpectedSize(16);
        // Every row key is recorded under its unit before any check, so rows that fail below still
        // reach generateTaxCalUnitMap at the end.
        Map<Long, List<String>> srcDataKeyOfUnit = Maps.newHashMapWithExpectedSize(8);
        Map<String, Map<String, Object>> dataOfSrcDataKey = Maps.newHashMapWithExpectedSize(data.size());
        // Holds the categories of items that passed their checks. Categories added before a later
        // item of the same row fails stay in the set.
        Map<Long, Set<Long>> taxCategoriesOfUnit = Maps.newHashMapWithExpectedSize(8);
        String itemNotMapping = ResManager.loadKDString("个税项目映射方案没有对应的配置。",
                "TaxCalHandler_4",
                "sit-sitcs-business",
                new Object[0]);
        // The label lets one failing item abandon the whole row instead of only that item.
        dataLoop:
        for (Map<String, Object> datum : data) {
            Long taxUnitId = (Long)datum.get("taxUnitId");
            String srcDataKey = (String)datum.get("srcDataKey");
            dataOfSrcDataKey.put(srcDataKey, datum);
            List<String> srcDataKeys = srcDataKeyOfUnit.computeIfAbsent(taxUnitId, k -> Lists.newArrayListWithExpectedSize(data.size()));
            srcDataKeys.add(srcDataKey);
            Boolean success = (Boolean)datum.get("success");
            // Only an explicit false fails the row; a missing flag counts as success. For example,
            // {success=false, message="m"} fails the row's key with PARAM_NOT_COMPLETE and "m".
            if (success != null && !success) {
                String message = (String) datum.get("message");
                taxCalContext.doBizFailByDataKey(CalFailTypeEnum.PARAM_NOT_COMPLETE.of(message), srcDataKey);
                continue;
            }
            List<Map<String, Object>> items = (List<Map<String, Object>>) datum.get("items");
            if (CollectionUtils.isEmpty(items)) {
                // A row without items fails only when the context's validate() is false. Otherwise
                // it goes on to unit handling and contributes no categories.
                if (!taxCalContext.validate()) {
                    taxCalContext.doBizFailByDataKey(CalFailTypeEnum.ITEM_NOT_MAPPING_SALARY.of(itemNotMapping), srcDataKey);
                    continue;
                }
            } else {
                Set<Long> taxCategories = taxCategoriesOfUnit.computeIfAbsent(taxUnitId, k -> Sets.newHashSetWithExpectedSize(32));
                for (Map<String, Object> item : items) {
                    Long taxCategoryId = (Long)item.get("taxCategoryId");
                    Long taxItemId = (Long)item.get("taxItemId");
                    success = (Boolean)item.get("success");
                    // The first failing item fails the whole row by its key, and the row's
                    // remaining items are not checked.
                    if (success != null && !success) {
                        String message = (String) item.get("message");
                        taxCalContext.doBizFailByDataKey(CalFailTypeEnum.PARAM_NOT_COMPLETE.of(message), srcDataKey);
                        continue dataLoop;
                    }
                    BizMessage message = taxCalContext.validateCatAndItem(taxCategoryId, taxItemId);
                    if (message != null) {
                        taxCalContext.doBizFailByDataKey(message, srcDataKey);
                        continue dataLoop;
                    }
                    taxCategories.add(taxCategoryId);
                }
            }
            // Units already failed or already loaded in the context are not queried again, so only
            // unseen units go into newTaxUnitSet.
            if (taxCalContext.taxUnitFailMsg(taxUnitId) != null) {
                continue;
            }
            if (taxCalContext.isTaxUnitLoaded(taxUnitId)) {
                continue;
            }
            newTaxUnitSet.add(taxUnitId);
        }
        // Collects tasks found while loading units and, later, tasks whose categories were
        // extended. Only the tasks in this map go into the calculation report.
        Map<Long, TaxTaskEntity> changedTaskEntityMap = Maps.newHashMapWithExpectedSize(8);
        if (!CollectionUtils.isEmpty(newTaxUnitSet)) {
            // The first try drops units that do not exist and returns false only when none exist
            // at all. It also removes every unit covered by a found task, so what stays in
            // newTaxUnitSet are units with no task yet.
            if (addTaxUnitForContext(taxCalContext, newTaxUnitSet, changedTaskEntityMap, true)) {
                if (!CollectionUtils.isEmpty(newTaxUnitSet)) {
                    long periodId = taxCalContext.getTaxPeriod().getId();
                    // Called with the period id and the units that are still uncovered. A
                    // non-empty "data" entry in the result triggers a second task query.
                    Map<String, Object> res = (Map<String, Object>) SITMServiceUtils.invokeSITService(
                        taxCalContext.getAppId(),
                        "ITaxTaskService",
                        "creatTaxTaskByTaxTaskTpl",
                        new Object[]{periodId, newTaxUnitSet});
                    Map<Long, Set<Long>> addTaskData = (Map<Long, Set<Long>>) res.get("data");
                    if (!CollectionUtils.isEmpty(addTaskData)) {
                        // With firstTry false, unit lookup is skipped and only tasks are queried
                        // again, which removes the newly covered units from the set.
                        addTaxUnitForContext(taxCalContext, newTaxUnitSet, changedTaskEntityMap, false);
                    }
                    // Units left after both queries have no tax task and fail together, with their
                    // names placed in the message.
                    if (!CollectionUtils.isEmpty(newTaxUnitSet)) {
                        taxCalContext.taxUnitFail(
                                CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(ResManager.loadKDString("纳税单位{0}对应的个税任务不存在。",
                                        "TaxCalHandler_0",
                                        "sit-sitcs-business",
                                        new Object[]{taxCalContext.taxUnitNames(newTaxUnitSet.toArray(new Long[0]))})),
                                newTaxUnitSet);
                    }
                }
            }
        }
        // The size only sets the capacity of a new map. These maps live in the context across
        // calls, so they may already hold entries.
        Map<Long, Long> taxTaskOfUnit = taxCalContext.computeTaxTaskOfUnitIfAbsent(changedTaskEntityMap.size() * 8);
        Map<Long, TaxTaskEntity> allTaxTaskEntityMap = taxCalContext.computeTaxTaskIfAbsent(changedTaskEntityMap.size());
        TaxTaskAppService taxTaskAppService = TaxTaskAppService.lookUpTaxTaskAppService(taxCalContext.getAppId());
        CalFailTypeEnum.FailInstance taxUnitDeclared = CalFailTypeEnum.TAX_UNIT_IN_TASK_DECLARED.of(ResManager.loadKDString("个税任务对应的纳税单位已经申报。",
                "TaxCalHandler_6",
                "sit-sitcs-business",
                new Object[0]));
        // Walks every task in the context, including those loaded by earlier calls, so older tasks
        // can also receive this batch's categories. Each unit of a task is mapped to that task,
        // and units already declared are failed.
        for (Map.Entry<Long, TaxTaskEntity> entry : allTaxTaskEntityMap.entrySet()) {
            TaxTaskEntity taxTaskEntity = entry.getValue();
            Long taxTaskId = entry.getKey();
            Map<Long, TaxUnitEntity> taxUnitMap = taxTaskEntity.getTaxUnitMap();
            Set<Long> taxCategoriesOfThisBatch = Sets.newHashSetWithExpectedSize(32);
            for (Map.Entry<Long, TaxUnitEntity> unitEntityEntry : taxUnitMap.entrySet()) {
                Long taxUnitId = unitEntityEntry.getKey();
                Set<Long> taxCategories = taxCategoriesOfUnit.get(taxUnitId);
                if (!CollectionUtils.isEmpty(taxCategories)) {
                    taxCategoriesOfThisBatch.addAll(taxCategories);
                }
                taxTaskOfUnit.put(taxUnitId, taxTaskId);
                newTaxUnitSet.remove(taxUnitId);
                if (YesOrNoEnum.isYes(unitEntityEntry.getValue().getDeclareStatus())) {
                    taxCalContext.taxUnitFail(taxUnitDeclared, taxUnitId);
                }
            }
            // The declared-unit check above runs before this, so an ended task can fail along with
            // its declared units. Ended tasks are not extended.
            if (taxTaskEntity.isEnd()) {
                taxCalContext.taxTaskFail(
                    CalFailTypeEnum.TAX_TASK_END.of(ResManager.loadKDString("个税任务已经结束。",
                        "TaxCalHandler_5",
                        "sit-sitcs-business",
                        new Object[0])),
                    taxTaskId);
                continue;
            }
            // A task failed earlier, for example by validateTaxTask while loading, is skipped
            // here.
            BizMessage message = taxCalContext.taxTaskFailMsg(taxTaskId);
            if (message != null) {
                continue;
            }
            // When categoriesDiv returns false for this batch's categories, the task is left
            // unchanged and kept out of the report.
            if (!taxTaskEntity.categoriesDiv(taxCategoriesOfThisBatch)) {
                continue;
            }
            // Marking the context changed and putting the task in the map is what puts the task
            // into the report below.
            taxCalContext.changed();
            changedTaskEntityMap.put(taxTaskId, taxTaskEntity);
            taxTaskAppService.addCategoryForTask(taxTaskEntity, taxCalContext, taxCategoriesOfThisBatch);
        }
        if (taxCalContext.isChanged() && !CollectionUtils.isEmpty(changedTaskEntityMap)) {
            fetchCommonInfoOfTaxTask(taxTaskAppService, taxCalContext, changedTaskEntityMap);
            // The map is checked again after fetchCommonInfoOfTaxTask, so that an empty map
            // produces no report.
            if (!changedTaskEntityMap.isEmpty()) {
                TaxReportAppService sitAppReportService = TaxReportAppService.lookUpSitAppReportService(taxCalContext.getAppId());
                sitAppReportService.generateTaxCalReport(taxCalContext, Lists.newArrayList(changedTaskEntityMap.values()), CalOpTypeEnum.CALCULATE);
            }
        }
        // Runs even when units or tasks failed, so every row key, failed or not, is grouped under
        // its tax unit.
        taxCalContext.generateTaxCalUnitMap(srcDataKeyOfUnit, dataOfSrcDataKey);
    }

    /**
     * Changes taxUnitSet in place and returns false only when none of the units exist. Example:
     * for {1,2,3} where unit 3 does not exist and one task covers unit 1, unit 3 fails as missing
     * and the set ends as {2}.
     */
    private boolean addTaxUnitForContext(TaxCalContext taxCalContext, Set<Long> taxUnitSet, Map<Long, TaxTaskEntity> newTaskEntityMap, boolean firstTry) {
        if (firstTry) {
            // Unit data is about to be added to the context, so the context is marked changed
            // before the lookup.
            taxCalContext.changed();
            SitBsService sitBsService = (SitBsService)BizServiceFactory.lookup("sitCsSitBsService");
            Map<Long, TaxUnitEntity> taxUnitMap = sitBsService.queryTaxUnit(taxUnitSet);
            // When no unit is found, the whole set fails and no task query is made.
            if (CollectionUtils.isEmpty(taxUnitMap)) {
                taxCalContext.taxUnitFail(CalFailTypeEnum.TAX_UNIT_NOT_EXISTS.of(ResManager.loadKDString("个税任务下的纳税单位不存在。",
                        "TaxCalHandler_1",
                        "sit-sitcs-business",
                        new Object[0])),
                        taxUnitSet);
                return false;
            }
            taxCalContext.addTaxUnitMap(taxUnitMap);
            HashSet<Long> unitIdTemp = Sets.newHashSet(taxUnitSet);
            unitIdTemp.removeAll(taxUnitMap.keySet());
            if (!CollectionUtils.isEmpty(unitIdTemp)) {
                taxCalContext.taxUnitFail(CalFailTypeEnum.TAX_UNIT_NOT_EXISTS.of(ResManager.loadKDString("个税任务下的纳税单位不存在。",
                        "TaxCalHandler_1",
                        "sit-sitcs-business",
                        new Object[0])),
                        unitIdTemp);
            }
            // Keeps only the units that exist, so tasks are never queried for missing ones.
            taxUnitSet.retainAll(taxUnitMap.keySet());
        }
        TaxTaskAppService taxTaskAppService = TaxTaskAppService.lookUpTaxTaskAppService(taxCalContext.getAppId());
        List<TaxTaskEntity> taxTaskEntities = taxTaskAppService.queryTaxTasks(taxUnitSet, taxCalContext.getPayDate());
        // Each found task goes into both the context's task map and the caller's map.
        Map<Long, TaxTaskEntity> taskEntityMap = taxCalContext.computeTaxTaskIfAbsent(taxTaskEntities.size());
        for (TaxTaskEntity taxTaskEntity : taxTaskEntities) {
            Long taxTaskId = taxTaskEntity.getId();
            taskEntityMap.put(taxTaskId, taxTaskEntity);
            newTaskEntityMap.put(taxTaskId, taxTaskEntity);
            Set<Long> taxUnitIds = Sets.newHashSet(taxTaskEntity.taxUnitIds());
            taxUnitSet.removeAll(taxUnitIds);
            // A task that fails validation fails with all its units but stays in both maps.
            CalFailTypeEnum.FailInstance validateRes = validateTaxTask(taxCalContext, taxTaskEntity);
            if (validateRes != null) {
                taxCalContext.taxTaskFail(validateRes, taxTaskId);
                taxCalContext.taxUnitFail(validateRes, taxUnitIds);
            }
        }
        return true;
    }

    @Override
    protected Class<? extends BaseTaxCalSupplier> taskClass() {
        return TaxCalTaskSupplier.class;
    }
}
