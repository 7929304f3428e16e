/*
 * Handles calculation requests from inside the calculation engine, where the input already groups
 * source data keys by task and tax file. prepareHead loads item data only when the context has
 * none, and prepareBody turns the grouped keys into rows, loads tasks the context lacks, and
 * builds the calculation units. dealData then fails every key of a missing or failing task and
 * runs each locally calculated task synchronously through the supplier extension, always merging
 * progress at the end. validateTaxTask checks currency support and attaches the exchange rate when
 * the context needs conversion.
 */
package kd.sit.sitcs.business.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.extension.ExtensionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.business.exchangerate.ExchangeRateHelper;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.api.BaseTaxCalSupplier;
import kd.sit.sitcs.business.api.TaxCalTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;
import kd.sit.sitcs.business.model.BaseTaxCalHandler;
import kd.sit.sitcs.business.task.BaseTaxCalTask;

/**
 * 计算引擎内部业务处理类
 */
public class TaxCalInnerHandler extends BaseTaxCalHandler {

    private static final Log LOGGER = LogFactory.getLog(TaxCalInnerHandler.class);

    /**
     * Eager single instance; per-request data is kept only in the TaxCalContext argument.
     */
    private static final TaxCalInnerHandler INSTANCE = new TaxCalInnerHandler();


    public static TaxCalInnerHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void prepareHead(TaxCalContext context) {
        Map<Long, TaxItemEntity> itemEntityMap = context.getItemEntityMap();
        if (CollectionUtils.isEmpty(itemEntityMap)) {
            LOGGER.info("TaxCalInnerHandler.prepareHead by self");
            super.prepareHead(context);
        }
    }

    @Override
    public void prepareBody(TaxCalContext context) {
        LOGGER.info("TaxCalInnerHandler.prepareBody start");
        // The "data" temp value maps task id to tax file id to source keys; removing it means a
        // repeated call returns at the emptiness check below.
        Map<Long, Map<Long, Set<String>>> srcOfFileOfTask = (Map<Long, Map<Long, Set<String>>>)context.removeTempParam("data");
        if (CollectionUtils.isEmpty(srcOfFileOfTask)) {
            return;
        }
        Map<Long, List<Map<String, Object>>> srcDataOfTask = Maps.newHashMapWithExpectedSize(srcOfFileOfTask.size());
        List<Long> newTaskIds = Lists.newArrayListWithExpectedSize(srcOfFileOfTask.size());
        // Example: {7: {100: {"a", "b"}}} becomes task 7 with rows {srcDataKey "a", taxFileId 100}
        // and {srcDataKey "b", taxFileId 100}; a task id not in the context is queued for loading
        // as well.
        for (Map.Entry<Long, Map<Long, Set<String>>> entry : srcOfFileOfTask.entrySet()) {
            Long taskId = entry.getKey();
            TaxTaskEntity taskEntity = context.getTaskById(taskId);
            if (taskEntity == null) {
                newTaskIds.add(taskId);
            }
            List<Map<String, Object>> data = Lists.newLinkedList();
            srcDataOfTask.put(taskId, data);
            Map<Long, Set<String>> srcKeysOfFile = entry.getValue();
            for (Map.Entry<Long, Set<String>> fileEntry : srcKeysOfFile.entrySet()) {
                Long fileId = fileEntry.getKey();
                for (String srcKey : fileEntry.getValue()) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
                    data.add(item);
                    item.put("srcDataKey", srcKey);
                    item.put("taxFileId", fileId);
                }
            }
        }
        if (!CollectionUtils.isEmpty(newTaskIds)) {
            TaxTaskAppService taskAppService = TaxTaskAppService.lookUpTaxTaskAppService(context.getAppId());
            List<TaxTaskEntity> taskEntities = taskAppService.queryTaxTasks(newTaskIds);
            // Loaded tasks go both into the context's task map and into a local map used to fetch
            // their common data; ids the query does not return stay missing and are failed later
            // in dealData.
            if (!CollectionUtils.isEmpty(taskEntities)) {
                context.changed();
                Map<Long, TaxTaskEntity> taskEntityMap = Maps.newHashMapWithExpectedSize(taskEntities.size());
                Map<Long, TaxTaskEntity> contextTaskMap = context.computeTaxTaskIfAbsent(taskEntities.size());
                for (TaxTaskEntity taskEntity : taskEntities) {
                    taskEntityMap.put(taskEntity.getId(), taskEntity);
                    contextTaskMap.put(taskEntity.getId(), taskEntity);
                }
                fetchCommonInfoOfTaxTask(taskAppService, context, taskEntityMap);
            }
        }
        context.generateTaxCalUnitMapV2(srcDataOfTask);
    }

    @Override
    public void dealData(TaxCalContext context) {
        ExtensionFactory<? extends BaseTaxCalSupplier> extensionFactory = ExtensionFactory.getExtensionFacotry(TaxCalTaskSupplier.class);
        BaseTaxCalSupplier extension = extensionFactory.getExtension("TaxCalTaskSupplier1");
        try {
            Map<Long, List<String>> dataKeyOfTask = context.dataKeyOfTaskMap();
            // 验证个税任务
            for (Map.Entry<Long, List<String>> entry : dataKeyOfTask.entrySet()) {
                Long taskId = entry.getKey();
                TaxTaskEntity task = context.getTaskById(taskId);
                BizMessage message = null;
                if (task == null) {
                    message = CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(
                            ResManager.loadKDString("纳税单位对应的个税任务不存在。",
                                    "TaxCalContext_0", "sit-sitbp-common"));
                } else {
                    message = context.taxTaskFailMsg(taskId);
                }
                // Only error messages stop a task; putIfAbsent keeps any earlier failure already
                // recorded for a key.
                if (message != null && message.isError()) {
                    List<String> srcKeys = entry.getValue();
                    Map<String, BizMessage> failMsg = context.bizFailMsg();
                    for (String srcKey : srcKeys) {
                        failMsg.putIfAbsent(srcKey, message);
                    }
                    continue;
                }
                // Tasks that are not calculated locally are not run here.
                if (task != null && task.isLocalCal()) {
                    BaseTaxCalTask calTask = extension.supply(context, task, entry.getValue());
                    calTask.syncExecute(entry.getValue());
                }
            }
        } finally {
            mergeProcess(context);
        }
    }

    /**
     * 验证个税任务
     */
    @Override
    protected CalFailTypeEnum.FailInstance validateTaxTask(TaxCalContext taxCalContext, TaxTaskEntity taxTaskEntity) {
        // Runs only when rate conversion is needed, and returns null as a pass. The rate comes
        // from the task's own rate table and date, and on success it is stored in a new one-entry
        // map that replaces the task's previous rate map.
        if (taxCalContext.isNeedRateExchange()) {
            Long rawCurrencyId = taxCalContext.getRawCurrency().getId();
            if (!taxTaskEntity.isSupportCurrency(rawCurrencyId)) {
                return CalFailTypeEnum.CURRENCY_NOT_SUPPORT.of(ResManager.loadKDString("当前个税任务不支持货币【{0}】，不可发起计算。",
                        "TaxCalHandler_2", "sit-sitcs-business", taxCalContext.getRawCurrency().getName()));
            }
            Date exRateDate = taxTaskEntity.getExrateDate();
            Long exRateTableId = taxTaskEntity.getExrateTableId();
            ExchangeRateInfo exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(
                    rawCurrencyId, taxCalContext.getCurrency().getId(), exRateTableId, exRateDate);
            if (exchangeRateInfo == null) {
                String rawCurrencyName = (String)taxCalContext.getFixParam("rawCurrencyName");
                return CalFailTypeEnum.EXCHANGE_NOT_EXISTS.of(ResManager.loadKDString("货币【{0}】没有汇率信息。",
                        "TaxCalHandler_3", "sit-sitcs-business", rawCurrencyName));
            }
            Map<Long, ExchangeRateInfo> exchangeRateInfoMap = new HashMap<>(1);
            taxTaskEntity.setExchangeRateInfoMap(exchangeRateInfoMap);
            exchangeRateInfoMap.put(rawCurrencyId, exchangeRateInfo);
        }
        return null;
    }

    @Override
    protected Class<? extends BaseTaxCalSupplier> taskClass() {
        return TaxCalTaskSupplier.class;
    }

    @Override
    public TaxCalContext newParam(Map<String, Object> rawObject) {
        return new TaxCalContext();
    }
}
