/*
 * Runs the individual income tax calculation request: it stops early when the context is
 * terminated, merges parameters into raw data per task, validates source data and tasks, and then
 * builds the calculation body. prepareBody takes the prepared rows out of the context, drops rows
 * that failed pre-processing, resolves each row's tax file and tax unit, and lets the task service
 * match rows to tax tasks. addBizData then registers each row's items on its task; rows whose
 * categories are not yet on the task are collected, the categories are added, and those rows get a
 * second pass. Every failure is recorded per source data key on the shared context, and a
 * calculation report is generated when any task changed.
 */
package kd.sit.sitcs.business.handler;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.api.app.TaxFileAppService;
import kd.sit.sitcs.business.api.app.TaxReportAppService;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;

import org.apache.commons.collections.MapUtils;

/**
 * 执行个税计算业务处理类
 */
public class DoTaxCalHandler extends BaseTaxDataHandleHandler {

    /**
     * Shared logger; every stage logs start and end with the operate key and batch key so one
     * batch can be traced across stages.
     */
    private static final Log LOGGER = LogFactory.getLog(DoTaxCalHandler.class);

    /**
     * Eager single instance returned by getInstance; the handler keeps no per-call state, so all
     * state lives in the TaxCalContext passed in.
     */
    private static final DoTaxCalHandler INSTANCE = new DoTaxCalHandler();

    
    public static DoTaxCalHandler getInstance() {
        return INSTANCE;
    }

    @Override
    protected void dealSrcData(TaxCalAppService appService, TaxCalContext context, Long taskId) {
        LOGGER.info("dealSrcData start {} - {} - {}", context.getOperateKey(),  context.dataBatchKey(), taskId);
        if (context.isTerminated()) {
            String message = ResManager.loadKDString("计算已终止。",
                    "DoTaxCalHandler_2", "sit-sitcs-business", context.getAppId(), "TaxCalAppService");
            context.requestFail(message);
            return;
        }
        LOGGER.info("mergeParamToRawData start {} - {} - {}", context.getOperateKey(),  context.dataBatchKey(), taskId);
        appService.mergeParamToRawData(context, taskId);
        LOGGER.info("mergeParamToRawData end {} - {} - {}", context.getOperateKey(),  context.dataBatchKey(), taskId);
    }

    @Override
    protected void validateSrcData(TaxCalContext context) {
        LOGGER.info("validateSrcData start {} - {}", context.getOperateKey(),  context.dataBatchKey());
        if (context.isTerminated()) {
            String message = ResManager.loadKDString("计算已终止。",
                    "DoTaxCalHandler_2", "sit-sitcs-business", context.getAppId(), "TaxCalAppService");
            context.requestFail(message);
            return;
        }

        TaxCalAppService appService = TaxCalAppService.lookUpTaxCalAppService(context.getAppId());
        if (appService == null) {
            String message = ResManager.loadKDString("个税应用【{0}】不支持服务【{1}】。",
                    "DoTaxCalHandler_0", "sit-sitcs-business", context.getAppId(), "TaxCalAppService");
            context.requestFail(message);
            return;
        }

        Map<Long, List<String>> dataKeyOfTaskMap = context.dataKeyOfTaskMap();
        if (CollectionUtils.isEmpty(dataKeyOfTaskMap)) {
            return;
        }
        LOGGER.info("validateSrcData start do {} - {}", context.getOperateKey(), context.dataBatchKey());
        // Passes the current success state so the overloaded check can see whether earlier steps
        // already failed before the per-task checks below.
        validateSrcData(appService, context.isSuccess(), context, dataKeyOfTaskMap);
        LOGGER.info("validateSrcData end do {} - {}", context.getOperateKey(), context.dataBatchKey());
        // 验证个税任务
        for (Map.Entry<Long, List<String>> entry : dataKeyOfTaskMap.entrySet()) {
            // Tasks missing from the context are skipped here; their keys are not failed at this
            // point.
            TaxTaskEntity taskEntity = context.getTaskById(entry.getKey());
            if (taskEntity == null) {
                continue;
            }
            BizMessage message = validateTaxTask(context, taskEntity);
            if (message != null) {
                context.bizFailByDataKeys(message, entry.getValue());
            }
        }
    }

    @Override
    public void prepareBody(TaxCalContext context) {
        LOGGER.info("prepareBody start {} - {}", context.getOperateKey(),  context.dataBatchKey());
        if (!context.isSuccess()) {
            LOGGER.info("prepareBody fail fast for {}", context.getMessage() == null ? Lists.newArrayList() : Joiner.on(",").join(context.getMessage()));
            return;
        }
        // removeTempParam takes the rows out of the context, so a second call finds nothing and
        // returns at the emptiness check.
        List<Map<String, Object>> data = (List<Map<String, Object>>)context.removeTempParam("data");
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        TaxFileAppService fileAppService = TaxFileAppService.lookUpTaxFileAppService(context.getAppId());
        if (fileAppService == null) {
            String message = ResManager.loadKDString("个税应用【{0}】不支持服务【{1}】。",
                    "DoTaxCalHandler_0", "sit-sitcs-business", context.getAppId(), "TaxFileAppService");
            context.requestFail(message);
            return;
        }
        TaxTaskAppService taskAppService = TaxTaskAppService.lookUpTaxTaskAppService(context.getAppId());
        if (taskAppService == null) {
            String message = ResManager.loadKDString("个税应用【{0}】不支持服务【{1}】。",
                    "DoTaxCalHandler_0", "sit-sitcs-business", context.getAppId(), "TaxTaskAppService");
            context.requestFail(message);
            return;
        }
        //前置处理失败的过滤掉
        Iterator<Map<String, Object>> iterator = data.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> datum = iterator.next();
            // A row without a "success" entry counts as successful; only an explicit false fails
            // it with PARAM_NOT_COMPLETE using the row's own message.
            boolean success = MapUtils.getBooleanValue(datum, "success", true);
            if (!success) {
                String srcDataKey = MapUtils.getString(datum, "srcDataKey");
                context.doBizFailByDataKey(CalFailTypeEnum.PARAM_NOT_COMPLETE.of(MapUtils.getString(datum, "message")), srcDataKey);
                iterator.remove();
            }
        }
        if (CollectionUtils.isEmpty(data)) {
            LOGGER.info("prepareBody all pre fail {} - {}", context.getOperateKey(), context.dataBatchKey());
            return;
        }

        // Ids are collected in row order, and a row without taxFileId contributes null to the
        // query list.
        List<Long> taxFileIds = data.stream().map(ele -> MapUtils.getLong(ele, "taxFileId")).collect(Collectors.toList());
        List<DynamicObject> taxFiles = fileAppService.queryTaxFileByIds(taxFileIds, "validate");

        String messageInvalidFile = ResManager.loadKDString("个税档案ID无效。", "DoTaxCalHandler_1", "sit-sitcs-business");
        CalFailTypeEnum.FailInstance msgInvalidFile = CalFailTypeEnum.TAX_FILE_NOT_EXIST.of(messageInvalidFile);
        // When no tax file comes back at all, every remaining row fails with TAX_FILE_NOT_EXIST
        // and nothing reaches task matching.
        if (CollectionUtils.isEmpty(taxFiles)) {
            for (Map<String, Object> datum : data) {
                context.doBizFailByDataKey(msgInvalidFile, MapUtils.getString(datum, "srcDataKey"));
            }
            return;
        }
        //个税档案组织/纳税单位分组
        Map<Long, List<Map<String, Object>>> dataListOfTaxUnit = Maps.newHashMapWithExpectedSize(8);
        // Collectors.toMap throws IllegalStateException if two returned files share an id, so the
        // query result must hold each id at most once.
        Map<Long, DynamicObject> taxFileMap = taxFiles.stream().collect(Collectors.toMap(ele -> ele.getLong("id"), Function.identity()));
        iterator = data.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> datum = iterator.next();
            String srcDataKey = MapUtils.getString(datum, "srcDataKey");
            Long taxFileId = MapUtils.getLong(datum, "taxFileId");
            DynamicObject taxFile = taxFileMap.get(taxFileId);
            // A row whose file was not returned, for example id 5 when only ids 3 and 4 came back,
            // is failed and removed from the list.
            if (taxFile == null) {
                context.doBizFailByDataKey(msgInvalidFile, srcDataKey);
                iterator.remove();
                continue;
            }
            long taxUnitId = taxFile.getLong("taxunit.id");
            // A failure already recorded for the tax unit is copied to the row, and the row is not
            // added to any tax unit group.
            BizMessage message = context.taxUnitFailMsg(taxUnitId);
            if (message != null) {
                context.doBizFailByDataKey(message, MapUtils.getString(datum, "srcDataKey"));
                continue;
            }
            // Unit and organization ids are written onto the row itself, so task matching reads
            // them from the grouped rows.
            datum.put("taxUnitId", taxUnitId);
            datum.put("taxOrgId", taxFile.getLong("org.id"));
            // Each unit's list is sized for the whole batch, because one unit may receive every
            // row.
            List<Map<String, Object>> dataList = dataListOfTaxUnit.computeIfAbsent(taxUnitId, key -> Lists.newArrayListWithExpectedSize(data.size()));
            dataList.add(datum);
        }
        LOGGER.info("matchTaskForCalParams start {} - {}", context.getOperateKey(),  context.dataBatchKey());
        Map<Long, List<Map<String, Object>>> dataOfTask = taskAppService.matchTaskForCalParams(context, dataListOfTaxUnit);
        LOGGER.info("matchTaskForCalParams end {} - {}", context.getOperateKey(),  context.dataBatchKey());
        Map<Long, Set<Long>> addCatOfTask = Maps.newHashMapWithExpectedSize(8);
        // First pass: rows whose items fit the task are kept in dataOfTask; rows needing new
        // categories come back grouped by task, with the categories collected in addCatOfTask.
        dataOfTask = addBizData(context, dataOfTask, addCatOfTask);
        if (!CollectionUtils.isEmpty(dataOfTask)) {
            // Marking the context changed here makes the report step below run even if the second
            // pass adds nothing.
            context.changed();
            LOGGER.info("addCategoryForTask start {} - {}", context.getOperateKey(),  context.dataBatchKey());
            taskAppService.addCategoryForTask(context, addCatOfTask);
            LOGGER.info("addCategoryForTask end {} - {}", context.getOperateKey(),  context.dataBatchKey());
            // Second pass over only the rows that waited for categories; any row still returned
            // was not placed, and is failed below if its task has a failure message.
            dataOfTask = addBizData(context, dataOfTask, addCatOfTask);
            if (!CollectionUtils.isEmpty(dataOfTask)) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : dataOfTask.entrySet()) {
                    BizMessage msg = context.taxTaskFailMsg(entry.getKey());
                    if (msg != null) {
                        for (Map<String, Object> map : entry.getValue()) {
                            context.doBizFailByDataKey(msg, MapUtils.getString(map, "srcDataKey"));
                        }
                    }
                }
            }
        }
        if (context.isChanged()) {
            //需要生成计算报告
            TaxReportAppService sitAppReportService = TaxReportAppService.lookUpSitAppReportService(context.getAppId());
            // The report covers every task the context recorded as changed, under the CALCULATE
            // operation type.
            sitAppReportService.generateTaxCalReport(context, context.changedTasks(), CalOpTypeEnum.CALCULATE);
        }
    }

    /***
     * 将计算项目加入个税任务，返回需要先添加个税种类的数据
     *
     * @param addCatOfTask 收集各任务需要添加的个税种类
     * @return 按任务分组的需要添加个税种类的数据
     */
    private Map<Long, List<Map<String, Object>>> addBizData(TaxCalContext context,
                                                            Map<Long, List<Map<String, Object>>> dataOfTask, Map<Long, Set<Long>> addCatOfTask) {
        // Per task, each row's items are added with taxTask.addCalItem; a result of 0 keeps the
        // row, a positive result marks the row to retry and records its category, and a negative
        // result stops the row and fails it with ITEM_NOT_MATCH_CATEGORY. Rows marked in either
        // way are removed from dataOfTask's lists. Example: items with category 1 returning 0 and
        // category 2 returning 1 give addFlag 1, so the row moves to the result and category 2 is
        // recorded for that task.
        Map<Long, List<Map<String, Object>>> result = Maps.newHashMapWithExpectedSize(500);
        for (Map.Entry<Long, List<Map<String, Object>>> entry : dataOfTask.entrySet()) {
            List<Map<String, Object>> value =  entry.getValue();
            Set<Long> addCats = Sets.newHashSetWithExpectedSize(8);
            List<Map<String, Object>> addCatData = Lists.newArrayListWithExpectedSize(value.size());
            TaxTaskEntity taxTask = context.getTaskById(entry.getKey());
            Iterator<Map<String, Object>> iterator = value.iterator();
            CalFailTypeEnum.FailInstance msgItemNotMatchCat = CalFailTypeEnum.ITEM_NOT_MATCH_CATEGORY.of(
                    ResManager.loadKDString("个税项目不匹配个税种类。", "TaxCalContext_3", "sit-sitbp-common"));
            while (iterator.hasNext()) {
                Map<String, Object> datum = iterator.next();
                List<Map<String, Object>> items = (List<Map<String, Object>>)datum.get("items");
                if (!CollectionUtils.isEmpty(items)) {
                    Set<Long> taxCategoryIds = Sets.newHashSetWithExpectedSize(items.size());
                    int addFlag = 0;

                    for (Map<String, Object> item : items) {
                        Long taxCategoryId = MapUtils.getLong(item, "taxCategoryId");
                        Long taxItemId = MapUtils.getLong(item, "taxItemId");
                        // Every category id of the row is collected, including those already on
                        // the task, and stored on the row after the loop even when the row was
                        // removed.
                        taxCategoryIds.add(taxCategoryId);
                        int addRes = taxTask.addCalItem(taxCategoryId, taxItemId);
                        if (addRes == 0) {
                            continue;
                        }
                        addFlag = 1;
                        if (addRes < 0) {
                            addFlag = 2;
                            break;
                        }
                        addCats.add(taxCategoryId);
                    }
                    if (addFlag > 0) {
                        iterator.remove();
                        if (addFlag == 1) {
                            addCatData.add(datum);
                        } else {
                            context.doBizFailByDataKey(msgItemNotMatchCat, MapUtils.getString(datum, "srcDataKey"));
                        }
                    }
                    datum.put("taxCategoryIds", taxCategoryIds);
                }
            }
            if (!CollectionUtils.isEmpty(addCatData)) {
                // Replaces this task's earlier entry, so on the second pass addCatOfTask holds
                // only categories still pending.
                addCatOfTask.put(entry.getKey(), addCats);
                result.put(entry.getKey(), addCatData);
            }
        }
        // Calculation units are built only from rows still in dataOfTask, meaning rows whose items
        // all returned 0.
        context.generateTaxCalUnitMapV2(dataOfTask);
        return result;
    }
}
