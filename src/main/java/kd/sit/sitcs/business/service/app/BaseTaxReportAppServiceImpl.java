/*
 * Creates or updates one tax calculation report per tax task for an operate key and records
 * calculation operations, keeping report status both in an application cache and on the report
 * rows. generateTaxCalReport loads the existing reports under a distributed lock keyed by the
 * operate key. It then merges tax category ids and appends rule and formula entries, saves old and
 * new reports, and hands the merged map to later steps as the "reportMap" temp param.
 * generateTaxTaskRecord writes the main operation record, clones follow-up records from it through
 * cloneTaxTaskRecord, and sets status "A". reportStatus reads the cached status and falls back to
 * "C".
 */
package kd.sit.sitcs.business.service.app;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.entity.CalRuleEntity;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.SitBaseUtil;
import kd.sit.sitcs.business.api.app.TaxReportAppService;

/**
 * Subclasses pass an app prefix that selects the entities used here, such as prefix_taxcalreport
 * and prefix_taxtaskrecord.
 */
public abstract class BaseTaxReportAppServiceImpl implements TaxReportAppService {

    private static final Log LOGGER = LogFactory.getLog(BaseTaxReportAppServiceImpl.class);

    /**
     * App prefix joined to entity names, for example "itc" gives "itc_taxcalreport".
     */
    private final String appId;

    protected BaseTaxReportAppServiceImpl(String appId) {
        this.appId = appId;
    }

    @SuppressWarnings({"AlibabaMethodTooLong", "AlibabaAvoidManuallyCreateThread"})
    @Override
    public void generateTaxCalReport(TaxCalContext taxCalContext, List<TaxTaskEntity> taxTaskEntities, CalOpTypeEnum calOpType) {
        // When validate() returns true the method stops here, before any report is loaded, created
        // or locked.
        boolean isValidate = taxCalContext.validate();
        LOGGER.info("generateTaxCalReport isValidate:{}", isValidate);
        if (isValidate) {
            return;
        }

        String entityName = appId + "_taxcalreport";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);

        Long rawTaskId = taxCalContext.getRawTaskId();
        LOGGER.info("generateTaxCalReport current rawTaskId:{}", rawTaskId);
        String operateKey = taxCalContext.getOperateKey();
        Long country = taxCalContext.getCountry();
        // Currencies stay null for cancel operations, so reports created during a cancel store
        // null currencies and the exchange-rate lookup below uses a null key.
        Long currency = null;
        Long rawCurrency = null;
        if (!taxCalContext.isCancelOp()) {
            currency = taxCalContext.getCurrency().getId();
            rawCurrency = taxCalContext.getRawCurrency().getId();
        }
        Date payDate = taxCalContext.getPayDate();
        Map<Long, Set<Long>> newCategories = taxCalContext.newCategories();
        Map<Long, CalRuleEntity> calRuleEntityMap = taxCalContext.getCalRuleEntityMap();
        Map<Long, TaxCalFormulaEntity> taxFormulaMap = taxCalContext.formulaEntityMap();

        // 1. 获取、创建计算报告
        List<Long> taxTaskIds = taxTaskEntities.stream().map(TaxTaskEntity::getId).collect(Collectors.toList());
        // Matches every report of this operate key that belongs to any task in the batch.
        QFilter queryFilter = new QFilter("operatekey", "=", operateKey);
        queryFilter.and("taxtask", "in", taxTaskIds);
        // The lock name depends only on the operate key, so concurrent calls for the same
        // operation run one at a time.
        String mergeProcessKey = "mergeProcess_" + operateKey;
        try (DLock lock = DLock.create(mergeProcessKey)) {
            // Waits up to 120000 ms; if the lock is not obtained, the context gets a failure
            // message and nothing is saved.
            if (lock.tryLock(120000)) {
                DynamicObject[] reports = serviceHelper.loadDynamicObjectArray(new QFilter[]{queryFilter});
                Map<Long, DynamicObject> oldReports;
                if (!ArrayUtils.isEmpty(reports)) {
                    // If two loaded reports share a task id, the later one wins.
                    oldReports = Arrays.stream(reports)
                            .collect(Collectors.toMap(ele -> ele.getLong("taxtask.id"), ele -> ele, (k1, k2) -> k2));
                } else {
                    oldReports = Maps.newHashMap();
                }
                List<DynamicObject> newReports = Lists.newArrayListWithExpectedSize(taxTaskEntities.size());
                for (TaxTaskEntity taxTaskEntity : taxTaskEntities) {
                    Long taskId = taxTaskEntity.getId();
                    DynamicObject calReport = oldReports.get(taskId);
                    // Header fields are set only on new reports; an existing report keeps its
                    // original currency, pay date and op type.
                    if (calReport == null) {
                        LOGGER.info("generateTaxCalReport current taxTaskId:{}", taskId);
                        calReport = serviceHelper.generateEmptyDynamicObject();
                        newReports.add(calReport);
                        calReport.set("taxtask", taskId);
                        calReport.set("rawtask", rawTaskId);
                        calReport.set("operatekey", operateKey);
                        calReport.set("country", country);
                        calReport.set("currency", currency);
                        calReport.set("rawcurrency", rawCurrency);
                        calReport.set("optype", calOpType.getCode());
                        calReport.set("paydate", payDate);
                        SitBaseUtil.initSystemProp(calReport);

                        // 汇率信息
                        Map<Long, ExchangeRateInfo> exchangeRateInfoMap = taxTaskEntity.getExchangeRateInfoMap();
                        if (exchangeRateInfoMap != null) {
                            // The rate is chosen by the raw currency id, and the quote type is
                            // stored as "1" for true and "0" for false.
                            ExchangeRateInfo exchangeRateInfo = exchangeRateInfoMap.get(rawCurrency);
                            if (exchangeRateInfo != null) {
                                calReport.set("exchangerate", exchangeRateInfo.getExchangeRate().toString());
                                calReport.set("quotetype", exchangeRateInfo.getQuoteType() ? "1" : "0");
                            }
                        }
                    }

                    // 合并已有与新增的个税类目
                    Set<Long> newCatIds = newCategories.get(taskId);
                    // Union of old and new categories: the existing rows' ids are added into the
                    // task's id set, then the collection is rebuilt from that set. For example,
                    // existing {10,20} and new {20,30} give rows 10, 20, 30, with no duplicates
                    // because a Set is used.
                    if (!CollectionUtils.isEmpty(newCatIds)) {
                        DynamicObjectCollection initialCategories = calReport.getDynamicObjectCollection("newtaxcategory");
                        if (!initialCategories.isEmpty()) {
                            initialCategories.forEach(dy -> newCatIds.add(dy.getLong("fbasedataid_id")));
                        }
                        initialCategories.clear();
                        for (Long newCategoryId : newCatIds) {
                            DynamicObject newCategory = new DynamicObject(initialCategories.getDynamicObjectType());
                            newCategory.set("fbasedataid_id", newCategoryId);
                            initialCategories.add(newCategory);
                        }
                        calReport.set("newtaxcategory", initialCategories);
                    }

                    // 2. 获取计算规则和公式
                    DynamicObjectCollection calRuleObjects = calReport.getDynamicObjectCollection("calrptruleent");
                    // New rule rows continue the existing numbering, so a report that already has
                    // 3 rows gives new rows seq 3, 4 and so on.
                    int ruleSeq = calRuleObjects.size();
                    Map<Long, Map<Long, Long>> categoryFormulaIdMap = taxTaskEntity.getTaxCategoryCalFormulaIdMap();
                    // Rule and formula entries are added only for tasks calculated locally, and
                    // only when both the task's category formula map and the context's formula map
                    // have entries.
                    if (taxTaskEntity.isLocalCal() && !CollectionUtils.isEmpty(categoryFormulaIdMap) && !CollectionUtils.isEmpty(taxFormulaMap)) {
                        for (Map.Entry<Long, Map<Long, Long>> categoryFormulaIdEntry : categoryFormulaIdMap.entrySet()) {
                            // 个税类目 --> (项目 --> 公式)
                            Map<Long, Long> itemFormulaMap = categoryFormulaIdEntry.getValue();
                            Map<Long, Long> categoryRuleIdMap = taxTaskEntity.getCalRuleIdMap();
                            if (!CollectionUtils.isEmpty(categoryRuleIdMap) && !CollectionUtils.isEmpty(itemFormulaMap)) {
                                // For each category entry, the category's own rule in the task's
                                // rule map gets a new row holding that category's formulas. Rule or
                                // formula ids with no entity in the context maps are skipped.
                                for (Map.Entry<Long, Long> categoryRuleIdEntry : categoryRuleIdMap.entrySet()) {
                                    if (!categoryRuleIdEntry.getKey().equals(categoryFormulaIdEntry.getKey())) {
                                        continue;
                                    }
                                    CalRuleEntity calRuleEntity = calRuleEntityMap.get(categoryRuleIdEntry.getValue());
                                    if (calRuleEntity == null) {
                                        continue;
                                    }
                                    Long calRuleId = calRuleEntity.getId();
                                    DynamicObject calRuleObject = calRuleObjects.addNew();
                                    calRuleObject.set("calrule", calRuleId);
                                    calRuleObject.set("seq", ruleSeq++);

                                    DynamicObjectCollection calFormulaObjects = calRuleObject.getDynamicObjectCollection("calrptformuladet");
                                    // Formula numbering restarts at 0 under each rule row.
                                    int formulaSeq = 0;

                                    for (Map.Entry<Long, Long> itemFormulaEntry : itemFormulaMap.entrySet()) {
                                        TaxCalFormulaEntity taxCalFormulaEntity = taxFormulaMap.get(itemFormulaEntry.getValue());
                                        if (taxCalFormulaEntity == null) {
                                            continue;
                                        }
                                        Long formulaId = taxCalFormulaEntity.getId();
                                        DynamicObject calFormulaObject = calFormulaObjects.addNew();
                                        calFormulaObject.set("calformula", formulaId);
                                        calFormulaObject.set("seq", formulaSeq++);
                                    }
                                }
                            }
                        }
                    }
                }

                // 保存计算报告
                if (!CollectionUtils.isEmpty(oldReports)) {
                    // Existing reports are saved even if unchanged, because this loop changed them
                    // in place.
                    serviceHelper.save(oldReports.values().toArray(new DynamicObject[0]));
                }

                // 编码
                if (!CollectionUtils.isEmpty(newReports)) {
                    // Numbers from the code rule are injected before the first save, so new
                    // reports are stored with their numbers.
                    CodeRuleServiceHelper.injectNumbers(entityName, newReports);
                    serviceHelper.save(newReports.toArray(new DynamicObject[0]));

                    for (DynamicObject newReport : newReports) {
                        // putIfAbsent adds new reports to the map keyed by task id without
                        // replacing any report that is already there.
                        oldReports.putIfAbsent(newReport.getLong("taxtask.id"), newReport);
                    }
                }
                LOGGER.info("generateTaxCalReport successfully!");
                // The map now holds every report of the batch, loaded or created, keyed by task
                // id.
                taxCalContext.addTempParam("reportMap", oldReports);
            } else {
                taxCalContext.requestFail(ResManager.loadKDString("获取计算锁失败：计算批次内的档案在参与其他计算或者锁服务器故障，请稍后再试", "BaseTaxCalHandler_3", "sit-sitbp-common", new Object[0]));
            }
        }
    }

    /**
     * 生成操作记录
     *
     * @param taxCalContext taxCalContext
     * @param calOpType     计算操作类型
     */
    @Override
    public void generateTaxTaskRecord(TaxCalContext taxCalContext, CalOpTypeEnum calOpType) {
        // Writes the main record with an id generated up front, so its id can be published as
        // calculateOpId right after saving. Its clones carry that id as "from", and the refer
        // clone is REFER_ALL_SRC_DATA for a calculate and ROLLBACK_REFER_SRC_DATA_BY_PERSON
        // otherwise.
        String recordEntityName = appId + "_taxtaskrecord";
        HRBaseServiceHelper recordServiceHelper = new HRBaseServiceHelper(recordEntityName);
        DynamicObject taxTaskOpRecord = recordServiceHelper.generateEmptyDynamicObject();
        taxTaskOpRecord.set("id", ORM.create().genLongId(recordEntityName));
        taxTaskOpRecord.set("optype", calOpType.getOpType());
        taxTaskOpRecord.set("result", calOpType.getResult());

        // 计算时设置显示时间
        if (calOpType == CalOpTypeEnum.CALCULATE) {
            taxTaskOpRecord.set("showtime", new Date());
        }
        recordServiceHelper.saveOne(taxTaskOpRecord);
        taxCalContext.addFixParam("calculateOpId", taxTaskOpRecord.getLong("id"));

        DynamicObject referRecord = cloneTaxTaskRecord(taxTaskOpRecord, calOpType == CalOpTypeEnum.CALCULATE ?
                TaxTaskGuideOpEnum.REFER_ALL_SRC_DATA : TaxTaskGuideOpEnum.ROLLBACK_REFER_SRC_DATA_BY_PERSON);
        taxCalContext.addFixParam("referOpId", referRecord.getLong("id"));
        // A feedback record is created only for operations that are not cancels, so feedbackOpId
        // is absent after a cancel.
        if (!taxCalContext.isCancelOp()) {
            DynamicObject feedBackRecord = cloneTaxTaskRecord(taxTaskOpRecord, TaxTaskGuideOpEnum.FEEDBACK);
            taxCalContext.addFixParam("feedbackOpId", feedBackRecord.getLong("id"));
        }

        // Report status is set to "A" only after all operation records are saved.
        updateReportStatus(taxCalContext.getOperateKey(), "A");
    }

    /**
     * Creates a new record of the same entity type with its own generated id. It copies the task,
     * step, group and category references, and sets result "0" when the enum name starts with
     * ROLLBACK and "1" otherwise.
     */
    @Override
    public DynamicObject cloneTaxTaskRecord(DynamicObject original, TaxTaskGuideOpEnum opEnum) {
        String name = original.getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(name);
        DynamicObject taxTaskRecordNew = serviceHelper.generateEmptyDynamicObject();
        taxTaskRecordNew.set("id", ORM.create().genLongId(name));
        taxTaskRecordNew.set("optype", opEnum.getCode());
        taxTaskRecordNew.set("result", opEnum.name().startsWith("ROLLBACK") ? "0" : "1");
        taxTaskRecordNew.set("taxtask", original.get("taxtask"));
        taxTaskRecordNew.set("step", original.get("step"));
        taxTaskRecordNew.set("taxgroup", original.get("taxgroup"));
        taxTaskRecordNew.set("taxcategory", original.get("taxcategory"));
        String description = original.getString("description");
        Map<String, Object> param;
        // The JSON in description is kept and the source id is added under "from". For example,
        // {"a":1} on record 5 becomes {"a":1,"from":5}, and an empty description becomes
        // {"from":5}.
        if (!StringUtils.isEmpty(description)) {
            param = SerializationUtils.fromJsonString(description, HashMap.class);
        } else {
            param = new HashMap<>(2);
        }
        param.put("from", original.getLong("id"));

        taxTaskRecordNew.set("description", SerializationUtils.toJsonString(param));
        // A show time is stamped only when isYes accepts the enum code.
        if (TaxTaskGuideOpEnum.isYes(opEnum.getCode())) {
            taxTaskRecordNew.set("showtime", new Date());
        }
        SitBaseUtil.initSystemProp(taxTaskRecordNew);
        serviceHelper.saveOne(taxTaskRecordNew);
        return taxTaskRecordNew;
    }

    /**
     * The cache is written before the rows, so reportStatus shows the new value even when no
     * report rows exist yet and the method returns early.
     */
    @Override
    public void updateReportStatus(String operateKey, String status) {
        IAppCache cache = AppCache.get("sitcs");
        // The cache region and key depend only on the operate key, not on the app prefix.
        String cacheKey = "tax_cal_operate_status_" + operateKey;
        cache.put(cacheKey, status);
        String entityName = appId + "_taxcalreport";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // Only id and status are queried, and only status is changed before the rows are saved
        // back.
        DynamicObject[] query = serviceHelper.query("id,status", new QFilter("operatekey", "=", operateKey).toArray());
        if (ArrayUtils.isEmpty(query)) {
            return;
        }
        for (DynamicObject object : query) {
            object.set("status", status);
        }
        serviceHelper.save(query);
    }

    @Override
    public String reportStatus(String operateKey) {
        IAppCache cache = AppCache.get("sitcs");
        String cacheKey = "tax_cal_operate_status_" + operateKey;
        String result = cache.get(cacheKey, String.class);
        // A missing or empty cache entry is reported as "C".
        return StringUtils.isEmpty(result) ? "C" : result;
    }

    public String name() {
        // For example, prefix "itc" yields "itcTaxReportAppService".
        return appId + "TaxReportAppService";
    }
}
