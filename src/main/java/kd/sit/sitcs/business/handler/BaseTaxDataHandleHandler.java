/*
 * Runs the data-handling phases of a tax calculation, with all shared state kept in one
 * TaxCalContext. prepareHead generates task records through the report service, and validateData
 * checks source data per task or restores a cached result. dealData locks the data and, for async
 * runs, validates it again. It then hands each task to the subclass's dealSrcData and finishes in
 * batchComplete. batchComplete calls triggerCalculate, which sorts source keys by their fail and
 * warn messages and either calculates local tasks inline (sync) or publishes them to a message
 * queue (async), then releases locks and merges progress.
 */
package kd.sit.sitcs.business.handler;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.sit.sitbp.business.util.MQUtil;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitcs.business.api.BaseTaxCalSupplier;
import kd.sit.sitcs.business.api.TaxCalTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.api.app.TaxReportAppService;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;
import kd.sit.sitcs.business.model.BaseTaxCalHandler;

public abstract class BaseTaxDataHandleHandler extends BaseTaxCalHandler {
    private static final Log LOGGER = LogFactory.getLog(BaseTaxDataHandleHandler.class);

    @Override
    protected Class<? extends BaseTaxCalSupplier> taskClass() {
        return TaxCalTaskSupplier.class;
    }

    /**
     * Validates every task listed in the context's own data-key-of-task map.
     */
    protected static void validateSrcData(TaxCalAppService sitAppService, boolean lockData, TaxCalContext context) {
        // step1 校验数据
        validateSrcData(sitAppService, lockData, context, context.dataKeyOfTaskMap());
    }

    /**
     * An empty map returns without calling the service, and tasks with empty key lists are
     * skipped. A task that fails validation ends the loop only when failFast is set; otherwise
     * every task is validated whatever the earlier results were.
     */
    protected static void validateSrcData(TaxCalAppService sitAppService, boolean lockData, TaxCalContext context, Map<Long, List<String>> srcDataKeyOfTask) {
        if (CollectionUtils.isEmpty(srcDataKeyOfTask)) {
            return;
        }
        for (Map.Entry<Long, List<String>> entry : srcDataKeyOfTask.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            // 一个任务校验失败，退出校验
            if (!sitAppService.validateSrcDataForCal(context, entry.getKey(), lockData, context.holdLock(), context.failFast(), entry.getValue())
                    && context.failFast()) {
                break;
            }
        }
    }

    @Override
    public void prepareHead(TaxCalContext context) {
        LOGGER.info("prepareHead start {} - {}", context.getOperateKey(), context.dataBatchKey());
        // The parent's head preparation runs first, so the report service only sees a context it
        // has already prepared.
        super.prepareHead(context);

        String appId = context.getAppId();
        TaxReportAppService sitAppReportService = TaxReportAppService.lookUpSitAppReportService(appId);
        // With no report service, a cancel operation returns quietly, while any other operation
        // marks the context failed; in both cases no task records are generated.
        if (sitAppReportService == null) {
            if (!context.isCancelOp()) {
                String message = ResManager.loadKDString("个税应用【{0}】不支持服务【{1}】。", "DoTaxCalHandler_0", "sit-sitcs-business",
                        new Object[]{context.getAppId(), TaxReportAppService.class.getSimpleName()});
                context.requestFail(message);
            }
            return;
        }
        LOGGER.info("generateTaxTaskRecord start {} - {}", context.getOperateKey(), context.dataBatchKey());
        sitAppReportService.generateTaxTaskRecord(context, CalOpTypeEnum.CALCULATE);
    }

    @Override
    public void validateData(TaxCalContext context) {
        LOGGER.info("validateData start {} - {}", context.getOperateKey(), context.dataBatchKey());
        // 检查是否发生终止操作
        if (context.isTerminated()) {
            // A terminated run fails the context before any cache lookup or validation.
            String message = ResManager.loadKDString("计算已终止。", "DoTaxCalHandler_2", "sit-sitcs-business",
                    new Object[]{context.getAppId(), TaxCalAppService.class.getSimpleName()});
            context.requestFail(message);
            return;
        }
        // When a validate key is set and the sitcs app cache holds a non-empty string under it,
        // that string goes to recoveryValidResultFromCache and source validation is skipped
        // completely.
        String validateKey = context.validateKey();
        if (!StringUtils.isEmpty(validateKey)) {
            IAppCache appCache = AppCache.get("sitcs");
            String cacheResult = appCache.get(validateKey, String.class);
            if (!StringUtils.isEmpty(cacheResult)) {
                recoveryValidResultFromCache(context, cacheResult);
                return;
            }
        }

        // 同步计算时持有锁，异步计算时不持有锁
        context.holdLock(context.isCalSync());
        // step1 校验数据
        validateSrcData(context);

        // Only a lock-holding (sync) run builds a new validate key from the batch key, e.g. "B1"
        // becomes "B1_validRes", and then calls cacheValidateResult.
        if (context.holdLock()) {
            context.validateKey(context.dataBatchKey() + "_validRes");
            cacheValidateResult(context);
        }
    }

    /**
     * Called right after the new validate key is set; the base version stores nothing.
     */
    protected void cacheValidateResult(TaxCalContext context) {
    }

    /**
     * Receives the non-empty cached string; in the base version a cache hit therefore just skips
     * validation.
     */
    protected void recoveryValidResultFromCache(TaxCalContext context, String cacheResult) {
    }

    /**
     * Subclass validation, called after the lock-holding flag has been set from isCalSync.
     */
    protected abstract void validateSrcData(TaxCalContext context);

    @Override
    public void dealData(TaxCalContext context) {
        LOGGER.info("dealData start {} - {}", context.getOperateKey(), context.dataBatchKey());
        // Locking comes first; every later step works only on the file ids that were actually
        // locked.
        SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup("sitCsSitBsService");
        sitBsService.lockTaxCalData(context);

        // Nothing locked means nothing to release, so the method returns before validation and
        // batchComplete.
        if (CollectionUtils.isEmpty(context.lockedFileIds())) {
            LOGGER.info("prepareBody fail fast for lock nothing");
            return;
        }

        // Sync runs validated before locking; async runs validate here, after locking, and in that
        // case holdLock is set to false.
        if (!context.isCalSync()) {
            // 是否需要校验：只针对异步
            validateData(context);
        }
        if (!context.isSuccess()) {
            LOGGER.info("prepareBody fail fast for {}",
                    context.getMessage() == null ? Lists.newArrayList() : Joiner.on(",").join(context.getMessage()));
            return;
        }
        Map<Long, List<String>> dataKeyOfTaskMap = context.dataKeyOfTaskMap();
        if (CollectionUtils.isEmpty(dataKeyOfTaskMap)) {
            return;
        }
        TaxCalAppService sitAppService = TaxCalAppService.lookUpTaxCalAppService(context.getAppId());
        // A missing calculation service fails a normal operation, but a cancel operation is
        // treated as done by setting validateKey to "success directly".
        if (sitAppService == null) {
            if (!context.isCancelOp()) {
                String message = ResManager.loadKDString("个税应用【{0}】不支持服务【{1}】。", "DoTaxCalHandler_0", "sit-sitcs-business",
                        new Object[]{context.getAppId(), TaxCalAppService.class.getSimpleName()});
                context.requestFail(message);
            } else {
                context.validateKey("success directly");
            }
            return;
        }
        // dealSrcData is called once per task with a non-empty key list, in the map's iteration
        // order.
        for (Map.Entry<Long, List<String>> entry : dataKeyOfTaskMap.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }
            dealSrcData(sitAppService, context, entry.getKey());
        }

        // 批次处理完成
        batchComplete(context);
    }

    /**
     * 批量处理完成
     *
     * @param context
     */
    protected void batchComplete(TaxCalContext context) {
        // Stays true if the run is terminated or triggerCalculate throws, which forces the locks
        // to be released below.
        boolean notTriggered = true;
        // 取数任务已经完成，触发计算任务
        try {
            if (context.isTerminated()) {
                String message = ResManager.loadKDString("计算已终止。", "DoTaxCalHandler_2", "sit-sitcs-business",
                        new Object[]{context.getAppId(), TaxCalAppService.class.getSimpleName()});
                context.requestFail(message);
                return;
            }
            triggerCalculate(context);
            notTriggered = false;
        } finally {
            // Locks are kept only by an async run that holds the lock and did trigger calculation;
            // sync, lock-free or untriggered runs release them here.
            if (context.isCalSync() || !context.holdLock() || notTriggered) {
                // 同步任务、未持有锁或者没有触发调用时需要释放锁
                SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup("sitCsSitBsService");
                sitBsService.releaseMutexByDataFlags(context.lockedFileIds(), context.getOperateKey(),
                        context.dataBatchKey());

                // Clearing the ids stops later steps on this context from treating the released
                // files as still locked.
                if (context.lockedFileIds() != null) {
                    context.lockedFileIds().clear();
                }
            }

            // Runs on every path, including termination and exceptions.
            mergeProcess(context);
        }
    }

    protected void triggerCalculate(TaxCalContext context) {
        Map<Long, List<String>> dataKeyOfTask = context.dataKeyOfTaskMap();
        if (CollectionUtils.isEmpty(dataKeyOfTask)) {
            return; // 一般不会出现
        }
        // Maps each source key to its tax file id, used to build the "fileId:srcKey" queue
        // entries.
        Map<String, Long> fileOfDataKey = context.computeTaxFileOfDataKeyIfAbsent(0);
        Map<Long, List<String>> data = Maps.newHashMapWithExpectedSize(dataKeyOfTask.size());
        List<Map<String, Object>> resultTemp = Lists.newLinkedList();
        // Makes sure the fail and warn message maps exist before they are read below.
        context.computeBizMsgIfAbsent(0);
        Map<String, BizMessage> failMsg = context.bizFailMsg();
        Map<String, BizMessage> warnMsg = context.bizWarnMsg();
        boolean hasSuccessLocalCal = false;
        for (Map.Entry<Long, List<String>> entry : dataKeyOfTask.entrySet()) {
            List<String> value = entry.getValue();
            TaxTaskEntity task = context.getTaskById(entry.getKey());
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            List<String> msg = Lists.newArrayListWithExpectedSize(value.size());
            boolean localCal = task != null && task.isLocalCal();
            for (String srcKey : value) {
                // A key with a fail message is reported with success false plus its status and
                // text, and is never calculated.
                BizMessage message = failMsg.get(srcKey);
                if (message != null) {
                    // 设置调用结果
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
                    item.put("srcDataKey", srcKey);
                    item.put("success", false);
                    item.put("status", message.getStatus());
                    item.put("message", message.getMessage());
                    resultTemp.add(item);
                } else {
                    // A warned key is reported as successful with its warning but still goes on to
                    // calculation like any other passing key.
                    message = warnMsg.get(srcKey);
                    if (message != null) {
                        // 设置调用结果
                        Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
                        item.put("srcDataKey", srcKey);
                        item.put("success", true);
                        item.put("status", message.getStatus());
                        item.put("message", message.getMessage());
                        resultTemp.add(item);
                    }

                    // For a local-calculation task, only async runs collect entries; e.g. file
                    // 1001 with key "K7" gives "1001:K7". Sync runs calculate from the context, so
                    // they collect nothing.
                    if (localCal) {
                        hasSuccessLocalCal = true;
                        if (!context.isCalSync()) {
                            // 异步需要提交消息队列属性下所有数据
                            msg.add(fileOfDataKey.get(srcKey) + ":" + srcKey);
                        }
                    } else {
                        // 设置调用结果
                        Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
                        // A passing key of a non-local task gets a plain success result and is not
                        // calculated here.
                        item.put("srcDataKey", srcKey);
                        item.put("success", true);
                        resultTemp.add(item);
                    }
                }
                // The task's list is put again after each key but only once it is non-empty, so
                // sync runs never fill data.
                if (localCal && !msg.isEmpty()) {
                    data.put(entry.getKey(), msg);
                }
            }
        }
        String dataBatchKey = context.dataBatchKey();
        // With no local key that passed, the base mergeProcess runs and nothing is calculated,
        // cached or published.
        if (!hasSuccessLocalCal) {
            super.mergeProcess(context);
            return;
        }
        if (context.isCalSync()) {
            // Sync path: the inner handler first loads the common task info into the same context
            // and then calculates it inline.
            TaxCalInnerHandler taxCalInnerHandler = TaxCalInnerHandler.getInstance();
            taxCalInnerHandler.fetchCommonInfoOfTaxTask(context);
            taxCalInnerHandler.dealData(context);
        } else {
            // 如果前面出现执行失败，这里将失败信息塞入缓存
            if (!CollectionUtils.isEmpty(resultTemp)) {
                // Fail and warn results for the async run are stored as JSON under "TaxCalRes_"
                // plus the batch key, only when at least one result exists.
                IAppCache appCache = AppCache.get("sitcs");
                appCache.put("TaxCalRes_" + dataBatchKey, SerializationUtils.toJsonString(resultTemp));
            }

            // The queue message carries the per-task "fileId:srcKey" lists plus the app,
            // operation, batch and country needed to rebuild the context.
            Map<String, Object> message = Maps.newHashMapWithExpectedSize(8);
            message.put("data", data);
            message.put("srcType", "0"); // 原始数据
            message.put("appId", context.getAppId());
            message.put("operateKey", context.getOperateKey());
            message.put("dataBatchKey", dataBatchKey);
            message.put("country", context.getCountry());

            final CurrencyEntity currency = context.getCurrency();
            if (currency != null) {
                // Only the currency id is sent, and only when a currency is set.
                message.put("currency", currency.getId());
            }

            MQUtil.publishMessage("sit", "kd.sit.sitcs.taxcal_queue", message);
        }
    }

    /**
     * Subclass processing for one task; called only for tasks whose key list is non-empty.
     */
    protected abstract void dealSrcData(TaxCalAppService sitAppService, TaxCalContext context, Long taskId);

    /**
     * Tasks that are not yet in the context are queried. Those found are added to the task map,
     * the task-to-unit map gets room for ten entries per task, and a CAL_ROLLBACK report is
     * generated for them. Tasks the query does not return are left out. The context then builds
     * its unit map from dataOfTask, and the caller's map is emptied afterwards.
     */
    protected void generateTaxCalUnitMap(TaxCalContext context, Map<Long, List<Map<String, Object>>> dataOfTask) {
        List<Long> newTaskIds = Lists.newArrayListWithExpectedSize(dataOfTask.size());
        for (Map.Entry<Long, List<Map<String, Object>>> entry : dataOfTask.entrySet()) {
            TaxTaskEntity task = context.getTaskById(entry.getKey());
            if (task == null) {
                newTaskIds.add(entry.getKey());
            }
        }
        if (!newTaskIds.isEmpty()) {
            TaxTaskAppService taxTaskAppService = TaxTaskAppService.lookUpTaxTaskAppService(context.getAppId());
            List<TaxTaskEntity> taskEntities = taxTaskAppService.queryTaxTasks(newTaskIds);
            if (!CollectionUtils.isEmpty(taskEntities)) {
                context.changed(); // 先设置上下文改变标识
                Map<Long, TaxTaskEntity> taskEntityMap = context.computeTaxTaskIfAbsent(0);
                for (TaxTaskEntity taskEntity : taskEntities) {
                    taskEntityMap.put(taskEntity.getId(), taskEntity);
                }
                // 扩容任务关联表
                context.computeTaxTaskOfTaxUnitIfAbsent(taskEntities.size() * 10);
                TaxReportAppService sitAppReportService = TaxReportAppService.lookUpSitAppReportService(context.getAppId());
                sitAppReportService.generateTaxCalReport(context, taskEntities, CalOpTypeEnum.CAL_ROLLBACK);
            }
        }

        context.generateTaxCalUnitMapV2(dataOfTask);
        dataOfTask.clear();
    }
}
