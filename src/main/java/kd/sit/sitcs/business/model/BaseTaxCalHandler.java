/*
 * Drives one batch of tax calculation for an application. The header is prepared first: the
 * validate flag, the accounting and raw currencies, the raw task, and the country's tax categories
 * and items. Next, each tax task's data keys run synchronously under a data lock. Finally, per-key
 * failures and warnings are merged into the task reports, into calculation records, and into a
 * single push row for the operate key and data batch key. That push row marks the batch as merged:
 * dealData and mergeProcess both skip work once it exists. A context restored from cache gets its
 * failures back from the app cache before processing resumes.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.exchangerate.ExchangeRateHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.DefaultBizMessage;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.BaseTaxCalSupplier;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;
import kd.sit.sitcs.business.task.BaseTaxCalTask;

public abstract class BaseTaxCalHandler extends BaseTaxDataHandler<TaxCalUnit, Map<String,Object>, TaxCalContext> {

    private static final Log LOGGER = LogFactory.getLog(BaseTaxCalHandler.class);

    /**
     * Builds an empty context and ignores the raw map; fields are filled later by prepareHead or
     * recoveryFromCache.
     */
    @Override
    public TaxCalContext newParam(Map<String,Object> param) {
        return new TaxCalContext();
    }

    public Class<TaxCalContext> paramClass() {
        return TaxCalContext.class;
    }

    /**
     * The validate flag defaults to false when absent or when it cannot be converted to Boolean.
     * Category and item loading still runs even if initHeadDataForCal has already flagged the
     * request as failed.
     */
    @Override
    public void prepareHead(TaxCalContext taxCalContext) {
        super.prepareHead(taxCalContext);
        Object validate = taxCalContext.getFixParam("validate");
        if (validate!=null){
            taxCalContext.validate(BaseDataConverter.convert(validate, Boolean.class, Boolean.FALSE));
        }else{
            taxCalContext.validate(Boolean.FALSE);
        }

        initHeadDataForCal(taxCalContext);
        //加载应用国家或地区的税目
        SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup( "sitCsSitBsService" );
        Map<Long, TaxCategoryEntity> categoryMap = sitBsService.queryTaxCategories(null,taxCalContext.getCountry());
        // Items are looked up only for the loaded category ids, so a country with no categories
        // leaves both maps untouched.
        if (!CollectionUtils.isEmpty(categoryMap)){
            taxCalContext.addCategoryMap(categoryMap);
            Map<Long, TaxItemEntity> itemMap = sitBsService.queryTaxItemsOfCats(categoryMap.keySet());
            taxCalContext.addItemMap(itemMap);
        }

        taxCalContext.changed();
    }

    /**
     * Runs each tax task's data keys in turn and always attempts mergeProcess, whether or not
     * there was data to process.
     */
    @Override
    public void dealData(TaxCalContext taxCalContext) {
        Map<Long, List<String>> dataTaskMap = taxCalContext.dataKeyOfTaskMap();
        Set<Long> taxFileIds = taxCalContext.taxFileIds();
        // Termination is checked here before locking, and again after locking, because other work
        // may set it while this method waits.
        if (taxCalContext.isTerminated()){
            return;
        }
        if (!CollectionUtils.isEmpty(dataTaskMap) && !CollectionUtils.isEmpty(taxFileIds)){
            LOGGER.info("dealData task id is :{}", dataTaskMap.keySet());
            if (taxCalContext.isTerminated()){
                return;
            }

            SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup( "sitCsSitBsService" );
            //加锁
            sitBsService.lockTaxCalData(taxCalContext);
            String dataBatchKey = taxCalContext.dataBatchKey();
            String operateKey = taxCalContext.getOperateKey();
            try {
                if (taxCalContext.isTerminated()){
                    return;
                }
                String rawDataPushEntityName = taxCalContext.getAppId() + "_rawdatapush";
                HRBaseServiceHelper rowDataPushHelper = new HRBaseServiceHelper(rawDataPushEntityName);
                DynamicObject existingPush = rowDataPushHelper.queryOriginalOne("id", new QFilter[]{
                        new QFilter("operatekey", "=", operateKey),
                        new QFilter("databatchkey", "=", dataBatchKey)
                });
                // A push row for this operate key and batch means mergeProcess already finished
                // this batch, so the calculation is not repeated.
                if(existingPush != null){
                    return ;
                }
                for (Map.Entry<Long, List<String>> entry : dataTaskMap.entrySet()) {
                    Long taxTaskId = entry.getKey();
                    List<String> srcDataKeys = entry.getValue();
                    // Tasks marked failed, for example by validateTaxTask in resolveFormulaEntity,
                    // are skipped and their keys are not executed.
                    if (taxCalContext.taxTaskFailMsg(taxTaskId) != null){
                        LOGGER.info("dealData task fail id is :{}", taxTaskId);
                        continue;
                    }
                    LOGGER.info("dealData task start id is :{}",taxTaskId);
                    TaxTaskEntity taskEntity = taxCalContext.getTaskById(taxTaskId);
                    // An unknown task id ends the whole loop, not just this entry; later tasks are
                    // not run, but the finally block still merges and unlocks.
                    if (taskEntity == null){
                        //taxTaskId error
                        return;
                    }
                    // The task class comes from the subclass's taskClass; syncExecute runs all of
                    // this task's source data keys before the next task starts.
                    BaseTaxCalTask taxCalTask = BaseTaxCalSupplier.supply(taskClass(), taskEntity,
                        taxCalContext,Lists.newArrayList());
                    taxCalTask.syncExecute(srcDataKeys);
                    LOGGER.info("dealData task end id is :{}",taxTaskId);
                }
                return;
            } finally {
                try {
                    // Report merge errors are only logged, so the lock release below still runs
                    // and the original outcome is kept.
                    mergeProcess(taxCalContext);
                } catch (Exception e) {
                    LOGGER.info("updateTaxCalReport catch exception:{}",e);
                }
                LOGGER.info("releaseMutexByDataFlags: {} - {} - {}",
                    operateKey,
                    dataBatchKey,
                    taxCalContext.lockedFileIds());
                //释放锁
                sitBsService.releaseMutexByDataFlags(null, operateKey, dataBatchKey);

                // Clearing the locked file ids keeps a later release or merge on this context from
                // treating those files as still held.
                if (taxCalContext.lockedFileIds()!=null){
                    taxCalContext.lockedFileIds().clear();
                }
            }
        }
        //无待处理数据时，也合并一次计算结果
        try {
            mergeProcess(taxCalContext);
        } catch (Exception e) {
            LOGGER.info("updateTaxCalReport catch exception:{}",e);
        }
    }

    /**
     * Rebuilds a context from cached state and then reapplies failures recorded in the app cache
     * for this data batch.
     */
    @Override
    public void recoveryFromCache(TaxCalContext taxCalContext, Map<String,Object> rawParam) {
        try {
            TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(taxCalContext.getAppId());
            taxCalAppService.recoveryFromCache(taxCalContext);
            /*如果有数据，那么也不需要强制扩太大了，如果没有数据那么扩充的也是几乎没有的*/
            taxCalContext.computeTaxTaskIfAbsent(16);
            taxCalContext.computeBizMsgIfAbsent(16);
            taxCalContext.computeCalRuleIfAbsent(16);
            taxCalContext.computeDataKeyOfTaxFileIfAbsent(16);
            taxCalContext.computeItemEntityMapIfAbsent(16);
            taxCalContext.computeTaxFileOfDataKeyIfAbsent(16);
            taxCalContext.computeTaxTaskOfUnitIfAbsent(16);
            taxCalContext.computeTaxItemFormulaIfAbsent(16);
            this.fetchCommonInfoOfTaxTask(taxCalContext);
        } catch (Exception ex) {
            LOGGER.error("By Avery recoveryFromCache",ex);
            throw new KDBizException(ResManager.loadKDString( "获取缓存异常：{0}" ,"BaseTaxCalHandler_0",
                "sit-sitcs-business", new Object[]{ex.getMessage()}));
        }
        Object validate = rawParam.get("validate");
        if (validate!=null){
            taxCalContext.validate(BaseDataConverter.convert(validate, Boolean.class, Boolean.FALSE));
        }else{
            taxCalContext.validate(Boolean.FALSE);
        }
        IAppCache appCache = AppCache.get("sitcs");
        String resTmpStr = appCache.get("TaxCalRes_"+taxCalContext.dataBatchKey(), String.class);
        //根据缓存记录的计算结果恢复失败信息
        if (!StringUtils.isEmpty(resTmpStr)){
            // Each cached entry is a map holding srcDataKey and success; failures also hold message
            // and an Integer status. Successes (warnings included) are not failed again.
            List<?> resultTemp = SerializationUtils.fromJsonStringToList(resTmpStr, Map.class);
            for (Object res : resultTemp) {
                Map<String,Object> resTmp = (Map<String, Object>) res;
                if (Boolean.TRUE.equals(resTmp.get("success"))) continue;
                String srcDataKey = (String)resTmp.get("srcDataKey");
                String message = (String)resTmp.get("message");
                int status = (int)resTmp.get("status");
                taxCalContext.doBizFailByDataKey(new DefaultBizMessage(status,message),srcDataKey);
            }
        }
    }

    /**
     * Resolves the task service for the context's app and applies the shared task setup to the
     * context's task map. The map is created empty if absent, so an empty map simply loads nothing
     * per task.
     */
    public void fetchCommonInfoOfTaxTask(TaxCalContext taxCalContext){
        TaxTaskAppService taxTaskAppService = TaxTaskAppService.
                lookUpTaxTaskAppService(taxCalContext.getAppId());
        Map<Long, TaxTaskEntity> taskEntityMap =  taxCalContext.computeTaxTaskIfAbsent(0);
        //fetch common info of task id
        fetchCommonInfoOfTaxTask(taxTaskAppService,taxCalContext,taskEntityMap);
    }

    /**
     * Registers each task's categories and items in the context, then loads net-tax algorithms for
     * all tasks, then resolves formulas. Formula resolution depends on the algorithms and rules
     * being loaded first.
     */
    public void fetchCommonInfoOfTaxTask(TaxTaskAppService taxTaskAppService,TaxCalContext taxCalContext, Map<Long, TaxTaskEntity> taskEntityMap) {
        for (Map.Entry<Long, TaxTaskEntity> entry : taskEntityMap.entrySet()) {
            taxCalContext.addCatAndItems(entry.getValue());
        }
        //加载任务的算税算法
        taxTaskAppService.loadNetTaxAlgo(taskEntityMap);
        resolveFormulaEntity(taxTaskAppService,taxCalContext,taskEntityMap);
    }

    /**
     * 处理公式实体
     * @param taxCalContext 上下文
     * @param taskEntityMap 任务
     */
    protected void resolveFormulaEntity(TaxTaskAppService taxTaskAppService,TaxCalContext taxCalContext, Map<Long, TaxTaskEntity> taskEntityMap) {
        // Rules are checked and replaced before formulas are assembled, so the assembled formulas
        // use the replaced rules. Afterwards each task is validated.
        taxTaskAppService.checkCalRuleAndReplace(taskEntityMap,taxCalContext);
        //加载公式作用到每个
        TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(taxCalContext.getAppId());
        taxCalAppService.assembleCalFormula(taxCalContext);
        if (!CollectionUtils.isEmpty(taskEntityMap)){
            for (TaxTaskEntity taxTaskEntity : taskEntityMap.values()) {
                CalFailTypeEnum.FailInstance validateRes = validateTaxTask(taxCalContext, taxTaskEntity);
                if (validateRes!=null){
                    // A failed task also fails all of its tax units, so none of that task's data
                    // is calculated; dealData skips such tasks by their fail message.
                    taxCalContext.taxTaskFail(validateRes,taxTaskEntity.getId());
                    taxCalContext.taxUnitFail(validateRes,Sets.newHashSet(taxTaskEntity.taxUnitIds()));
                }
            }
        }
    }

    @Override
    public void releaseOpResource(TaxCalContext context) {
        Map<Long, TaxTaskEntity> taskEntityMap = context.getTaskEntityMap();
        TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(context.getAppId());
        if (taxCalAppService == null || CollectionUtils.isEmpty(taskEntityMap)){
            return;
        }
        taxCalAppService.updateTaskRefNum(context);
    }

    /**
     * 初始化任务acc
     * @param taxCalContext acc
     */
    protected void initHeadDataForCal(TaxCalContext taxCalContext){
        // A currency id of 0 fails the request unless adaptNotExistsAsSuccess is true, in which
        // case processing continues with whatever entity id 0 resolves to.
        long currencyId = (long) taxCalContext.removeFixParam("currencyId");
        if (currencyId==0 && !adaptNotExistsAsSuccess()){
            taxCalContext.requestFail(ResManager.
                    loadKDString("应用关联的核算币种不可用。","BaseTaxCalHandler_1", "sit-sitbp-common",new Object[]{currencyId}));
            return;
        }
        Long rawCurrencyId = (Long) taxCalContext.removeFixParam("rawCurrencyId");
        // On a cancel operation without a raw currency, the accounting currency doubles as the raw
        // currency. For example, with currencyId 7 the set {7, 7} collapses to one id and both
        // lookups return the same entity.
        if (rawCurrencyId==null && taxCalContext.isCancelOp()){
            rawCurrencyId = currencyId;
        }
        Map<Long, CurrencyEntity> currencyEntityMap = SitDataServiceHelper.loadCurrencyEntity(Sets.newHashSet(currencyId, rawCurrencyId));
        CurrencyEntity currencyEntity = currencyEntityMap.get(currencyId);
        taxCalContext.setCurrency(currencyEntity);

        CurrencyEntity rawCurrencyEntity = currencyEntityMap.get(rawCurrencyId);
        // A missing raw currency fails the request. When adaptNotExistsAsSuccess is true, the
        // accounting currency is used instead, which may itself be null.
        if (rawCurrencyEntity == null){
            if (!adaptNotExistsAsSuccess()){
                taxCalContext.requestFail(ResManager.loadKDString(
                        "系统不支持货币【{0}】","BaseTaxCalHandler_2",
                        "sit-sitbp-common",new Object[]{rawCurrencyId}));
                return;
            }
            rawCurrencyEntity = currencyEntity;
        }
        taxCalContext.setRawCurrency(rawCurrencyEntity);
        // rawCurrencyName is kept in the fixed params so validateTaxTask can name the currency in
        // its exchange-rate error.
        if (rawCurrencyEntity!=null){
            taxCalContext.addFixParam("rawCurrencyName",rawCurrencyEntity.getName());
        }else{
            taxCalContext.removeFixParam("rawCurrencyName");
        }
        taxCalContext.setCalTaskNumber((String) taxCalContext.removeFixParam("calTaskNumber"));
        String calName = (String) taxCalContext.removeFixParam("calTaskName");
        // An empty task name falls back to the task number, so a task numbered T01 with no name is
        // shown as T01.
        if (StringUtils.isEmpty(calName)){
            calName = taxCalContext.getCalTaskNumber();
        }
        taxCalContext.setCalTaskName(calName);

        String appId = taxCalContext.getAppId();
        TaxTaskAppService taxTaskAppService=TaxTaskAppService.lookUpTaxTaskAppService(appId);
        // The raw task id is stored on the context for the rest of the calculation to reference.
        DynamicObject rawTask = taxTaskAppService.findOrCreateRawTask(taxCalContext);
        taxCalContext.setRawTaskId(rawTask.getLong("id"));
    }

    /**
     * Returns null when the task passes and a fail instance otherwise; the currency and
     * exchange-rate checks apply only when rate exchange is needed.
     */
    protected CalFailTypeEnum.FailInstance validateTaxTask(TaxCalContext taxCalContext,TaxTaskEntity taxTaskEntity){
        if (taxCalContext.isNeedRateExchange()){
            //校验是否支持当前货币币种
            Long rawCurrencyId = taxCalContext.getRawCurrency().getId();
            // The currency check runs before the rate lookup, so a task that does not accept the
            // raw currency never queries rates.
            if (!taxTaskEntity.isSupportCurrency(rawCurrencyId)){
                return CalFailTypeEnum.CURRENCY_NOT_SUPPORT.of(ResManager.
                        loadKDString("当前个税任务不支持货币【{0}】，不可发起计算。","TaxCalHandler_2",
                                "sit-sitcs-business",
                                new Object[]{taxCalContext.getRawCurrency().getName()}));
            }
            Date exRateDate = taxTaskEntity.getExrateDate();
            Long exRateTableId = taxTaskEntity.getExrateTableId();
            // The rate converts from the raw currency to the accounting currency, using the task's
            // own rate table and rate date.
            ExchangeRateInfo exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(rawCurrencyId,
                    taxCalContext.getCurrency().getId(),
                    exRateTableId, exRateDate);


            if (exchangeRateInfo==null){
                String rawCurrencyName = (String) taxCalContext.getFixParam("rawCurrencyName");
                return CalFailTypeEnum.EXCHANGE_NOT_EXISTS.of(
                        ResManager.loadKDString(
                                "货币【{0}】没有汇率信息。","TaxCalHandler_3",
                                "sit-sitcs-business",
                                new Object[]{rawCurrencyName}));
            }
            // The task gets a new single-entry map keyed by the raw currency id, replacing any
            // rate map it had before.
            Map<Long, ExchangeRateInfo> exchangeRateInfoMap = new HashMap<>(1);
            taxTaskEntity.setExchangeRateInfoMap(exchangeRateInfoMap);
            exchangeRateInfoMap.put(rawCurrencyId,exchangeRateInfo);
        }

        return null;
    }

    /**
     * Adds this batch's per-key results to the task reports and writes records for keys that
     * failed or warned. It finishes by writing one push row that marks the batch as merged.
     */
    protected void mergeProcess( TaxCalContext taxCalContext) {
        boolean isValidate = taxCalContext.validate();
        LOGGER.info("updateTaxCalReport isValidate:{}",isValidate);
        Map<Long, List<String>> srcDataKeyOfTask = taxCalContext.dataKeyOfTaskMap();
        // Validation runs and empty batches change no reports and leave no push row, so a later
        // run can still merge the batch.
        if(isValidate || CollectionUtils.isEmpty(srcDataKeyOfTask)){
            return;
        }
        String operateKey = taxCalContext.getOperateKey();
        LOGGER.info("updateTaxCalReport current operateKey:{}",operateKey);
        String dataBatchKey = taxCalContext.dataBatchKey();
        LOGGER.info("updateTaxCalReport current taxTaskIds:{}",srcDataKeyOfTask.keySet());
        //加锁，防止多个线程同时更新报告
        String mergeProcessKey = "mergeProcess_" + operateKey;
        // The lock key depends only on the operate key, so different data batches of the same
        // operation update their shared reports one at a time.
        try (DLock lock = DLock.create(mergeProcessKey)) {
            String rawDataPushEntityName = taxCalContext.getAppId() + "_rawdatapush";
            HRBaseServiceHelper rowDataPushHelper = new HRBaseServiceHelper(rawDataPushEntityName);
            DynamicObject existingPush = rowDataPushHelper.queryOriginalOne("id", new QFilter[]{
                    new QFilter("operatekey", "=", operateKey),
                    new QFilter("databatchkey", "=", dataBatchKey)
            });
            // This check makes the merge idempotent: a batch whose push row exists adds nothing to
            // the reports again.
            if(existingPush != null){
                return ;
            }
            // If the lock is not acquired within the wait, the merge is skipped and only logged;
            // no push row is written, so a later call can still merge.
            if(lock.tryLock(120000)){
                String taxCalReportEntityName = taxCalContext.getAppId() + "_taxcalreport";
                HRBaseServiceHelper reportHelper = new HRBaseServiceHelper(taxCalReportEntityName);
                QFilter queryFilter = new QFilter("operatekey", "=", operateKey);
                queryFilter.and("taxtask","in",srcDataKeyOfTask.keySet());
                DynamicObject[] reports = reportHelper.loadDynamicObjectArray(new QFilter[]{queryFilter});
                LOGGER.info("updateTaxCalReport query reports' size:{}",reports==null?0:reports.length);
                if (ArrayUtils.isEmpty(reports)){
                    return;
                }
                // Reports are keyed by task id; Collectors.toMap throws IllegalStateException if
                // two loaded reports share a task.
                Map<Long, DynamicObject> reportsOfTask = Stream.of(reports).collect(Collectors.
                        toMap((dy) -> {
                            return dy.getLong("taxtask.id");
                        }, Function.identity()));
                HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(taxCalContext.getAppId() + "_taxcalrecord");
                //summary to DB
                List<DynamicObject> failRecordArr = new ArrayList<>(16);

                int batchTotal = 0;
                int batchFail = 0;
                int batchWarn = 0;

                for (Map.Entry<Long, List<String>> entry : srcDataKeyOfTask.entrySet()) {
                    Long taxTaskId = entry.getKey();
                    List<String> srcDataKeys = entry.getValue();
                    DynamicObject report = reportsOfTask.get(taxTaskId);
                    // Counts for a task with no report of its own go to the first report. That
                    // report's counters are read from the object each pass, so several tasks
                    // sharing it add up.
                    if (report==null){
                        //找不到任务对应的报告时，取第一个报告
                        report = reportsOfTask.entrySet().iterator().next().getValue();
                    }
                    // batchTotal counts every key, including successes; only failed or warned keys
                    // produce a record.
                    batchTotal+=srcDataKeys.size();
                    int failCount = report.getInt("failcount");
                    int warnCount = report.getInt("warncount");
                    //记录
                    long reportId = report.getLong("id");
                    LOGGER.info("updateTaxCalReport current reportId:{}",reportId);
                    for (String srcDataKey : srcDataKeys) {
                        Map<String, BizMessage> bizFailMsgMap = taxCalContext.bizFailMsg();
                        Map<String, BizMessage> bizWarnMsgMap = taxCalContext.bizWarnMsg();
                        //兼容消息未产生的情况
                        bizFailMsgMap = bizFailMsgMap == null ? Maps.newHashMap():bizFailMsgMap;
                        bizWarnMsgMap = bizWarnMsgMap == null ? Maps.newHashMap():bizWarnMsgMap;
                        BizMessage bizFailMsg = bizFailMsgMap.get(srcDataKey);
                        BizMessage bizWarnMsg = bizWarnMsgMap.get(srcDataKey);
                        // A key with neither a fail nor a warn message counted as a success and
                        // gets no record.
                        if (bizFailMsg==null && bizWarnMsg ==null){
                            continue;
                        }
                        TaxCalUnit taxCalUnit = taxCalContext.bizDataOf(srcDataKey);
                        // Zero is written for file and data ids when the key has no unit or the
                        // unit has no tax data.
                        long taxFileId = 0;
                        long taxDataBasicId = 0;
                        if (taxCalUnit != null){
                            taxFileId = taxCalUnit.getTaxFileId();
                            if (taxCalUnit.getTaxData()!=null){
                                taxDataBasicId = BaseDataConverter.convert(taxCalUnit.getTaxData().getBasicProp("id"),Long.class);
                            }
                        }
                        DynamicObject calRecord = recordHelper.generateEmptyDynamicObject();
                        failRecordArr.add(calRecord);
                        int status;
                        String message ;
                        // When a key has both messages, the failure wins: it is counted only as a
                        // fail and recorded with issuccess 0, while warnings get 1.
                        if (bizFailMsg!= null){
                            failCount++;
                            batchFail++;
                            status = bizFailMsg.getStatus();
                            message = bizFailMsg.getMessage();
                            calRecord.set("issuccess",0);
                        }else{
                            warnCount++;
                            batchWarn++;
                            status = bizWarnMsg.getStatus();
                            message = bizWarnMsg.getMessage();
                            calRecord.set("issuccess",1);
                        }
                        calRecord.set("taxcalreport",reportId);
                        calRecord.set("taxdatabasic",taxDataBasicId);
                        calRecord.set("taxfile",taxFileId);
                        calRecord.set("srcdatakey",srcDataKey);
                        calRecord.set("failtype",status);
                        calRecord.set("resultmsg",message);
                    }
                    //更新报告
                    int totalCount = report.getInt("totalcount") + srcDataKeys.size();
                    report.set("totalcount", totalCount );
                    report.set("successcount", totalCount -failCount);
                    report.set("failcount", failCount);
                    report.set("warncount", warnCount);
                    LOGGER.info("updateTaxCalReport taxTaskId:{} reportId:{} totalCount:{} failCount:{} warnCount:{}",
                            taxTaskId,
                            reportId,
                            totalCount,
                            failCount,
                            warnCount);
                }
                // Every loaded report is saved, including ones no task in this batch touched.
                reportHelper.save(reportsOfTask.values().toArray(new DynamicObject[]{}));
                LOGGER.info("updateTaxCalReport successfully!");
                if (!failRecordArr.isEmpty()){
                    recordHelper.save(failRecordArr.toArray(new DynamicObject[]{}));
                }
                // 记录此次批次的结果信息
                DynamicObject rawDataPush = rowDataPushHelper.generateEmptyDynamicObject();
                rawDataPush.set("operatekey", operateKey);
                rawDataPush.set("databatchkey", dataBatchKey);
                rawDataPush.set("totalnum", batchTotal);
                rawDataPush.set("failnum", batchFail);
                rawDataPush.set("warnnum", batchWarn);
                rowDataPushHelper.saveOne(rawDataPush);
            } else {
                LOGGER.info("updateTaxCalReport fail for mutex lock!");
            }
        }
    }

    /**
     * 等待秒数
     */
    protected int waitSeconds(){
        return 30;
    }

    /**
     * Supplies the task class that dealData hands to BaseTaxCalSupplier.supply to build each
     * task's executor.
     */
    protected abstract Class<? extends  BaseTaxCalSupplier> taskClass();
}
