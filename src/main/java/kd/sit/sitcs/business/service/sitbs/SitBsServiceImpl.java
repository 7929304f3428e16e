/*
 * Implements the tax-calculation base-data service: it reads tax items, tax categories, tax units,
 * tax periods, data grades and country app settings, and turns the rows into entity maps keyed by
 * id. For a calculation context, it finds the accumulators referenced by each local-calculation
 * task's formulas and builds accumulator infos whose cycle and members are fixed against the pay
 * month. It also guards tax files with mutex rows: it takes a distributed lock, reads the existing
 * rows, writes new rows for the free files and retries the rest. releaseMutexByDataFlags later
 * deletes those rows by operate key and batch key.
 */
package kd.sit.sitcs.business.service.sitbs;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.itc.common.AccMemberInfo;
import kd.sdk.sit.itc.common.AccumulatorInfo;
import kd.sit.sitbp.business.acc.AccumulatorHelper;
import kd.sit.sitbp.business.exchangerate.ExchangeRateHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxRawDataBatch;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitcs.business.accumulator.AccCycleDateHelper;
import kd.sit.sitcs.business.formula.TaxCalFormulaServiceHelper;

/**
 * Stateless apart from the logger, so each call builds its own query helpers and result maps.
 */
public class SitBsServiceImpl implements SitBsService {

    private static final Log LOGGER = LogFactory.getLog(SitBsServiceImpl.class);

    /**
     * Returns the fixed key under which this service implementation is registered.
     */
    public String name() {
        return "sitCsSitBsService";
    }

    /**
     * Returns at most one app-country relation that is enabled, has status "C" and matches the
     * country, with its app, country and currency columns.
     */
    @Override
    public DynamicObject queryAppInfoByCountryId(Long countryId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_appcountryrel");
        QFilter enableFilter = new QFilter("enable", "=", YesOrNoEnum.YES.getCode());
        QFilter auditFilter = new QFilter("status", "=", "C");
        QFilter countryFilter = new QFilter("country.id", "=", countryId);
        return serviceHelper.queryOne("id,app.id,app.number,country,currency", new QFilter[]{enableFilter, auditFilter, countryFilter});
    }

    /**
     * For each task, attaches an exchange-rate map converting the batch's raw currency into its
     * target currency, failing the task in the batch when no rate can be used.
     */
    public void queryCurrencyRate(TaxRawDataBatch dataBatch, List<TaxTaskEntity> taxTaskEntities) {
        Long targetCurrencyId = dataBatch.getCurrency().getId();
        Long rawCurrencyId = dataBatch.getRawCurrency().getId();

        for (TaxTaskEntity taxTaskEntity : taxTaskEntities) {
            // A task that does not support the raw currency is failed and skipped before any rate
            // lookup, so it never gets a rate map.
            if (!taxTaskEntity.isSupportCurrency(rawCurrencyId)) {
                dataBatch.taskFail(taxTaskEntity,
                        ResManager.loadKDString("纳税单位【{0}】对应的任务没有货币【{1}】汇率信息",
                                "BaseSitAppServiceImpl_105", "sit-sitcs-business", "{0}", dataBatch.getFixParam("rawCurrencyName")),
                        CalFailTypeEnum.EXCHANGE_NOT_EXISTS.getCode());
                continue;
            }
            Date exRateDate = taxTaskEntity.getExrateDate();
            Long exRateTableId = taxTaskEntity.getExrateTableId();
            // The map is created and attached before the lookup, so a task whose lookup fails
            // still carries an empty map rather than an older one.
            Map<Long, ExchangeRateInfo> exchangeRateInfoMap = new HashMap<>(1);
            taxTaskEntity.setExchangeRateInfoMap(exchangeRateInfoMap);

            // The rate is taken from the task's own exchange-rate table at the task's
            // exchange-rate date, so tasks in one batch may get different rates.
            ExchangeRateInfo exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(rawCurrencyId, targetCurrencyId, exRateTableId, exRateDate);
            if (exchangeRateInfo == null) {
                dataBatch.taskFail(taxTaskEntity,
                        ResManager.loadKDString("纳税单位【{0}】对应的任务没有货币【{1}】汇率信息", "BaseSitAppServiceImpl_105",
                                "sit-sitcs-business", "{0}", dataBatch.getFixParam("rawCurrencyName")),
                        CalFailTypeEnum.EXCHANGE_NOT_EXISTS.getCode());
            } else {
                exchangeRateInfoMap.put(rawCurrencyId, exchangeRateInfo);
            }
        }
    }

    /**
     * Loads tax items with their precision, currency amount precision and split-algorithm plugin,
     * keyed by item id.
     */
    public Map<Long, TaxItemEntity> queryTaxItemMap(Set<Long> taxItemIds, Long country) {
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_taxitem", new String[]{
                "id", "number", "status", "enable", "name", "taxcategories", "dataround", "datatype", "datalength", "caltaxtype", "incomeitem", "taxitemtype"})
                .subProp("dataprecision", new String[]{"scale"})
                .subProp("currency", new String[]{"amtprecision"})
                .subProp("splitalgo", new String[]{"implclasskey"})
                ;
        // Both filters are optional; with an empty id set and a null or 0 country, the query runs
        // with no filter and returns every tax item.
        List<QFilter> filters = new ArrayList<>(2);
        if(!CollectionUtils.isEmpty(taxItemIds)){
            filters.add(new QFilter("id", "in",taxItemIds));
        }
        if(country!=null && country!=0L){
            filters.add(new QFilter("country.id", "=",country));
        }
        DynamicObject[] query = SitDataServiceHelper.commonQuery(info, filters.toArray(new QFilter[0]));
        Map<Long, TaxItemEntity> result = Maps.newHashMapWithExpectedSize(query.length);
        for (DynamicObject obj : query) {
            TaxItemEntity item = TaxItemEntity.newInstance(obj);
            result.put(item.getId(), item);
        }
        return result;
    }

    /**
     * Matches items through the multi-select category field, so an item linked to several of the
     * requested categories appears once, keyed by its id.
     */
    @Override
    public Map<Long, TaxItemEntity> queryTaxItemsOfCats(Collection<Long> catIds) {
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_taxitem", new String[]{
                "id", "number", "status", "enable", "name", "taxcategories", "dataround", "datatype", "datalength", "caltaxtype", "incomeitem", "taxitemtype"})
                .subProp("dataprecision", new String[]{"scale"})
                .subProp("currency", new String[]{"amtprecision"})
                .subProp("splitalgo", new String[]{"implclasskey"});

        DynamicObject[] query = SitDataServiceHelper.commonQuery(info, new QFilter[]{
                new QFilter("taxcategories.fbasedataid_id", "in", catIds)
        });

        Map<Long, TaxItemEntity> result = Maps.newHashMapWithExpectedSize(query.length);
        for (DynamicObject obj : query) {
            TaxItemEntity item = TaxItemEntity.newInstance(obj);
            result.put(item.getId(), item);
        }
        return result;
    }
    /**
     * Same optional-filter rule as queryTaxItemMap: an empty id collection drops the id filter and
     * a null or 0 country drops the country filter.
     */
    @Override
    public Map<Long, TaxCategoryEntity> queryTaxCategories( Collection<Long> catIds,Long country) {
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_taxcategory", new String[]{
                "id", "number", "name", "group", "taxpayertype"});

        List<QFilter> filters = new ArrayList<>(2);

        if(!CollectionUtils.isEmpty(catIds)){
            filters.add(new QFilter("id", "in",catIds));
        }

        if(country!=null && country!=0L){
            filters.add(new QFilter("country.id", "=",country));
        }
        DynamicObject[] query = SitDataServiceHelper.commonQuery(info, filters.toArray(new QFilter[0]));

        Map<Long, TaxCategoryEntity> result = Maps.newHashMapWithExpectedSize(query.length);
        for (DynamicObject obj : query) {
            TaxCategoryEntity cat = TaxCategoryEntity.newInstance(obj);
            result.put(cat.getId(), cat);
        }
        return result;
    }

    /**
     * Loads data grades by id and returns them keyed by the id followed by "DG", for example id
     * 1001 becomes "1001DG".
     */
    public Map<String, DataGradeVO> getDataGradeVo(Long[] ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_datagrade");
        String selectProperties = "name,number,datagradeparam";
        QFilter pkFilter = new QFilter("id", "in", ids);
        QFilter[] filters = {pkFilter};
        DynamicObject[] dys = helper.query(selectProperties, filters);
        return toDataGradeVoMap(dys);
    }

    /**
     * Collects the accumulator ids used by the context's formulas across all tasks, loads them as
     * infos for the pay month and stores them on the context.
     */
    @Override
    public void queryAccumulators(TaxCalContext taxCalContext) {
        LOGGER.info("start queryAccumulators");
        Set<Long> accIdSet = new HashSet<>(16);

        Map<Long, TaxCalFormulaEntity> formulaEntityMap = taxCalContext.formulaEntityMap();
        // With no formulas there is nothing to depend on, so the context's accumulator map is left
        // untouched.
        if (CollectionUtils.isEmpty(formulaEntityMap)) {
            return;
        }

        Date payDate = taxCalContext.getPayDate();
        // The pay month bounds the base-date strategy; a pay date of 15 March gives 1 March to the
        // last day of March.
        Date startDate = SitDateUtil.firstDayOfMonth(payDate);
        Date endDate = SitDateUtil.lastDateOfMonth(payDate);

        Map<Long, TaxTaskEntity> taskEntityMap = taxCalContext.getTaskEntityMap();

        for (Map.Entry<Long, TaxTaskEntity> taskEntry : taskEntityMap.entrySet()) {
            TaxTaskEntity taskEntity = taskEntry.getValue();

            Set<Long> accIdTaskSet = loadAccFromTask(taskEntity, formulaEntityMap);
            accIdSet.addAll(accIdTaskSet);
        }

        // Only enabled accumulators with status "C" are loaded, even if a formula references
        // others.
        QFilter qFilter = new QFilter("id", "in", accIdSet);
        QFilter defaultFilter = new QFilter("enable", "=", "1");
        defaultFilter.and("status", "=", "C");
        taxCalContext.setAccInfoMap(queryAccInfoMap(new QFilter[]{qFilter, defaultFilter}, startDate, endDate, taxCalContext.getCurrency()));

        // Must run after setAccInfoMap, because member items are added to formulas from the
        // accumulator infos just stored.
        TaxCalFormulaServiceHelper.addAccMemberItemToFormula(taxCalContext);

        LOGGER.info("end queryAccumulators");
    }

    /**
     * Builds one AccumulatorInfo per matching accumulator row, keyed by id; returns null, not an
     * empty map, when no filters are given.
     */
    public Map<Long, AccumulatorInfo> queryAccInfoMap(QFilter[] qFilters, Date startDate, Date endDate,CurrencyEntity currency) {
        if (ArrayUtils.isEmpty(qFilters)) {
            return null;
        }

        String entityCode = "sitbs_accumulator";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityCode);
        DynamicObject[] accObjects = serviceHelper.loadDynamicObjectArray(qFilters);

        final String suffix = ".id";

        Map<Long, AccumulatorInfo> accInfoMap = new HashMap<>(accObjects.length);
        for (DynamicObject accObject : accObjects) {
            long accId = accObject.getLong("id");
            String bsedStrategy = accObject.getString("bsedstrategy");
            String periodType = accObject.getString("periodtype");

            AccumulatorInfo accInfo = new AccumulatorInfo();
            accInfo.setId(accId);
            accInfo.setUniqueCode(accObject.getString("accuniquecode"));
            accInfo.setDataTypeId(accObject.getLong("datatype" + suffix));
            accInfo.setDataRoundId(accObject.getLong("dataround" + suffix));
            accInfo.setDataPrecisionId(accObject.getInt("dataprecision" + suffix));
            accInfo.setPeriodType(periodType);
            accInfo.setStartDateType(accObject.getString("startdatetype"));
            accInfo.setStartDate(accObject.getDate("startdate"));
            accInfo.setStartMonth(accObject.getString("startmonthval"));
            accInfo.setStartDay(accObject.getInt("startday"));

            accInfo.setBsedStrategy(bsedStrategy);
            accInfo.setAccDimension(accObject.getString("accdimension"));
            accInfo.setUpdateStrategy(accObject.getString("updatestrategy"));
            accInfo.setTaxCategoriesId(accObject.getLong("taxcategories" + suffix));

            // Scale depends on the data type, so an amount accumulator follows the calculation
            // currency rather than its own precision setting.
            setAccScale(accInfo,accObject,currency);

            accInfo.setRoundingMode(RoundingMode.valueOf(DataRoundEnum.roundById(accObject.getLong("dataround.id"))));

            // The base date is chosen from the pay-month start and end by the accumulator's base
            // strategy, and the accumulation cycle is then computed around it.
            Date bsedStrategyDate = AccCycleDateHelper.getBsedStrategyDate(bsedStrategy, startDate, endDate);
            AccCycleDateHelper.setCycleDate(accInfo, bsedStrategyDate);

            // Called after the cycle dates are set, so the instance number is derived from the
            // computed cycle.
            AccumulatorHelper.calInstanceNum(accInfo);

            accInfo.setReAddPloyPlugin(accObject.getString("reaccploy.plugin"));

            DynamicObjectCollection membersEntry = accObject.getDynamicObjectCollection("entryentity");
            List<AccMemberInfo> memberList = new ArrayList<>(membersEntry.size());

            Map<String, Boolean> itemIsAddMap = Maps.newHashMapWithExpectedSize(membersEntry.size());
            Map<String, BigDecimal> itemProportionMap = Maps.newHashMapWithExpectedSize(membersEntry.size());
            // The member list and both maps are attached, and the info put into the result, before
            // they are filled; filling them afterwards still shows through because the same
            // objects are referenced.
            accInfo.setMemberEntityList(memberList);
            accInfo.setItemIsAddMap(itemIsAddMap);
            accInfo.setItemProportionMap(itemProportionMap);
            accInfoMap.put(accInfo.getId(), accInfo);

            // 周期类型为4且累计周期不包含基准日期时，不纳入计算，同时不计算累计成员
            if (StringUtils.equals(periodType, "4") && !SitDateUtil.isDateRangeOverlap(accInfo.getCycleStartDate(), accInfo.getCycleEndDate(), bsedStrategyDate, bsedStrategyDate)) {
                accInfo.setBsed(false);
            } else {
                for (DynamicObject member : membersEntry) {
                    Date memberStartDate = member.getDate("accmenstartdate");
                    Date memberEndDate = member.getDate("accmemenddate");
                    // Members whose validity range does not contain the base date are skipped, so
                    // only members active on that date count.
                    if (!SitDateUtil.isDateRangeOverlap(memberStartDate, memberEndDate, bsedStrategyDate, bsedStrategyDate)) {
                        continue;
                    }
                    String memberUniqueCode = member.getString("uniquecode");
                    String operator = member.getString("operator");
                    BigDecimal percentFixVal = member.getBigDecimal("percentfixval");

                    AccMemberInfo memberEntity = new AccMemberInfo();
                    // The member is tagged with the owning accumulator's id, not a member row id.
                    memberEntity.setId(accId);
                    memberEntity.setUniqueCode(memberUniqueCode);
                    memberEntity.setTaxItemId(member.getLong("taxitem" + suffix));
                    memberEntity.setStartDate(memberStartDate);
                    memberEntity.setEndDate(memberEndDate);
                    memberEntity.setOperator(operator);
                    memberEntity.setAccPercentType(member.getString("accpercenttype"));
                    memberEntity.setPercentFixVal(percentFixVal);
                    memberList.add(memberEntity);
                    // Operator "1" marks the member as added (true); every other operator value is
                    // stored as false.
                    itemIsAddMap.put(memberUniqueCode, StringUtils.equals(operator, "1"));
                    // The percentage becomes a ratio with six decimals, half up: 12.5 gives
                    // 0.125000 and 33.3333333 gives 0.333333. A repeated unique code overwrites
                    // both map entries, while the list keeps every member.
                    itemProportionMap.put(memberUniqueCode, percentFixVal.divide(new BigDecimal(100), 6, RoundingMode.HALF_UP));
                }
            }
        }
        return accInfoMap;
    }



    /**
     * Returns tax units keyed by id, or a new empty map when none match.
     */
    @Override
    public Map<Long, TaxUnitEntity> queryTaxUnit(Collection<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_taxunit");
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] query = serviceHelper.query("id,name,number", new QFilter[]{idFilter});
        if (ArrayUtils.isEmpty(query)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        HashMap<Long, TaxUnitEntity> result = Maps.newHashMapWithExpectedSize(query.length);
        for (DynamicObject object : query) {
            result.put(object.getLong("id"), TaxUnitEntity.newInstance(object));
        }
        return result;
    }

    /**
     * Finds the tax period of the country's period programme whose start and end dates enclose the
     * pay date, inclusive at both ends; null when no period covers it.
     */
    @Override
    public TaxPeriodEntity queryTaxPeriod(Long country, Date payDate) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxperiod");

        DynamicObject query = serviceHelper.queryOne("id,name,number,startdate,enddate,perioddate",
                new QFilter[]{
                        new QFilter("taxperiodprg.country.id", "=", country),
                        new QFilter("startdate", "<=", payDate),
                        new QFilter("enddate", ">=", payDate)
                });
        if (query == null) {
            return null;
        }
        return new TaxPeriodEntity(query);
    }

    /**
     * Tries to take mutex rows for the given tax files, retrying only the failed ones every 500 ms
     * for up to 60 seconds, and returns the ids still not locked.
     */
    public Set<Long> lockTaxCalData(Collection<Long> taxFileIds, String operateKey, String dataBatchKey, Long taskId, boolean failFast) {
        long waitMill = 1000 * 60;
        long startMill = System.currentTimeMillis();
        // A copy is taken because doLockData changes the set it is given in place.
        Set<Long> fileIdSet = Sets.newHashSet(taxFileIds);
        while (System.currentTimeMillis() - startMill <= waitMill) {
            // Each round replaces the set with the failures of the previous round; for example,
            // with {1,2,3} where file 1 is held by another batch, the first round locks 2 and 3
            // and later rounds retry only {1}.
            fileIdSet = doLockData(fileIdSet, taskId, operateKey, dataBatchKey, failFast);

            if (CollectionUtils.isEmpty(fileIdSet)) {
                return fileIdSet;
            }
            LOGGER.info("SitBsServiceImpl.lockTaxCalData retry fileIds: {}", fileIdSet);
            try {
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it, and the loop continues
                // until the deadline or success.
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.info("TXC-{}-{} lockTaxCalData: cost {} ms, fail: {} / {}", operateKey, dataBatchKey, System.currentTimeMillis() - startMill, taxFileIds.size(), fileIdSet.size());
        return fileIdSet;
    }

    /**
     * For each task, locks the tax files of its data keys that have not already failed, then marks
     * lock failures as business failures and records the rest as locked.
     */
    @Override
    public void lockTaxCalData(TaxCalContext context) {
        Map<Long, List<String>> dataKeyOfTask = context.dataKeyOfTaskMap();
        if (CollectionUtils.isEmpty(dataKeyOfTask)) {
            return;
        }
        String msgLockFail = ResManager.loadKDString("获取计算锁失败：计算批次内的档案在参与其他计算或者锁服务器故障，请稍后再试", "BaseTaxCalHandler_3", "sit-sitbp-common", new Object[0]);
        BizMessage message = CalFailTypeEnum.MUTEX_LOCK_FAIL.of(msgLockFail);

        // Maps each data key to its tax file id, so the locks are taken per tax file rather than
        // per data key.
        Map<String, Long> taxFileOfDataKey = context.computeTaxFileOfDataKeyIfAbsent(0);
        for (Map.Entry<Long, List<String>> entry : dataKeyOfTask.entrySet()) {
            List<String> srcDataKeys = entry.getValue();
            Set<Long> successFaxFileIds = Sets.newHashSetWithExpectedSize(srcDataKeys.size());
            for (String srcKey : srcDataKeys) {
                // Keys already failed for business reasons are left out, so their files are never
                // locked for this task.
                if (!context.isBizFail(srcKey)) {
                    successFaxFileIds.add(taxFileOfDataKey.get(srcKey));
                }
            }

            Set<Long> failIds = this.lockTaxCalData(successFaxFileIds, context.getOperateKey(), context.dataBatchKey(), entry.getKey(), context.failFast());
            if (!CollectionUtils.isEmpty(failIds)) {
                // Failed ids are removed before lockedFileIds is called, so only files that really
                // got a mutex row are recorded as locked.
                successFaxFileIds.removeAll(failIds);
                context.bizFailByFileIds(message, failIds);
            }
            context.lockedFileIds(successFaxFileIds);
        }
    }

    /**
     * Deletes mutex rows for the operate key and batch key; a null id collection removes every row
     * of that batch, while an empty collection removes nothing.
     */
    @Override
    public void releaseMutexByDataFlags(Collection<Long> taxFileIds, String operateKey, String dataBatchKey) {
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(3);
        if (taxFileIds != null) {
            if (taxFileIds.isEmpty()) {
                return;
            }
            filters.add(new QFilter("taxfile", "in", taxFileIds));
        }
        filters.add(new QFilter("operatekey", "=", operateKey));
        filters.add(new QFilter("lockbatchkey", "=", dataBatchKey));
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
        serviceHelper.deleteByFilter(filters.toArray(new QFilter[0]));
    }

    /**
     * 获取锁定数据内部处理方法
     *
     * @param taxFileIds   待处理数据
     * @param taskId       锁数据参考的任务ID
     * @param operateKey   操作标志
     * @param lockBatchKey 批次标志
     * @param failFast     失败时，是否完全不获取
     * @return 获取锁失败的数据
     */
    protected Set<Long> doLockData(Set<Long> taxFileIds, Long taskId, String operateKey, String lockBatchKey, boolean failFast) {
        // The distributed lock serialises the read-then-insert on the mutex table across nodes, so
        // two batches cannot both see a file as free and both save a row for it.
        try (DLock lock = DLock.create("sitcs_tax_cal")) {
            if (lock.tryLock(300L)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxcalmutex");
                QFilter[] filter = new QFilter("taxfile", "in", taxFileIds).toArray();

                Set<Long> result = Sets.newHashSetWithExpectedSize(taxFileIds.size());

                DynamicObject[] objects = serviceHelper.query("id,taxfile,lockbatchkey", filter);
                if (!ArrayUtils.isEmpty(objects)) {
                    for (DynamicObject obj : objects) {
                        long failId = obj.getLong("taxfile");
                        // The passed set is changed in place: every file that already has a row is
                        // removed, so by the end it holds only files that still need a new row.
                        taxFileIds.remove(failId);
                        if (!ObjectUtils.nullSafeEquals(lockBatchKey, obj.getString("lockbatchkey"))) {
                            result.add(failId);
                        }
                    }
                }

                if (CollectionUtils.isEmpty(taxFileIds)) {
                    return result;
                }

                if (failFast && !result.isEmpty()) {
                    // With failFast, any conflict fails the whole request: the remaining free
                    // files are reported as failed too and no rows are written.
                    result.addAll(taxFileIds);
                    taxFileIds.clear();
                    return result;
                }

                int index = 0;
                DynamicObject[] taxCalLocks = new DynamicObject[taxFileIds.size()];
                for (Long taxFileId : taxFileIds) {
                    taxCalLocks[index] = serviceHelper.generateEmptyDynamicObject();
                    taxCalLocks[index].set("taxfile", taxFileId);
                    taxCalLocks[index].set("taxtask", taskId);
                    taxCalLocks[index].set("operatekey", operateKey);
                    taxCalLocks[index].set("lockbatchkey", lockBatchKey);
                    index++;
                }
                serviceHelper.save(taxCalLocks);
                return result;
            } else {
                // When the distributed lock cannot be taken within the wait, every requested file
                // is reported as failed, and the caller retries it.
                return taxFileIds;
            }

        }
    }

    private Map<String, DataGradeVO> toDataGradeVoMap(DynamicObject[] dys) {
        Map<String, DataGradeVO> map = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            DataGradeVO dataGradeVO = DataGradeVO.getDataGradeVO(dy);
            map.put(dy.getLong("id") + "DG", dataGradeVO);
        }
        return map;
    }

    /**
     * Returns the accumulator ids referenced through the "AC" dependencies of the formulas used by
     * a local-calculation task; other tasks yield an empty set.
     */
    private Set<Long> loadAccFromTask(TaxTaskEntity taskEntity, Map<Long, TaxCalFormulaEntity> formulaEntityMap) {
        if (taskEntity == null || !taskEntity.isLocalCal()) {
            return Sets.newHashSet();
        }

        Map<Long, Map<Long, Long>> taxCategoryCalFormulaIdMap = taskEntity.getTaxCategoryCalFormulaIdMap();
        if (CollectionUtils.isEmpty(taxCategoryCalFormulaIdMap)) {
            return Sets.newHashSet();
        }
        Set<Long> accIdSet = new HashSet<>(16);
        // The set is attached to the task before it is filled, so the task's accumulator set ends
        // up with the same ids that are returned.
        taskEntity.setAccSet(accIdSet);

        for (Map.Entry<Long, Map<Long, Long>> taxCategoryCalFormulaIdEntry : taxCategoryCalFormulaIdMap.entrySet()) {
            Map<Long, Long> taxItemFormulaIdMap = taxCategoryCalFormulaIdEntry.getValue();
            if (CollectionUtils.isEmpty(taxItemFormulaIdMap)) {
                continue;
            }

            for (Map.Entry<Long, Long> taxItemFormulaIdEntry : taxItemFormulaIdMap.entrySet()) {
                // Formula ids not present in the context's formula map are skipped rather than
                // treated as errors.
                TaxCalFormulaEntity calFormulaEntity = formulaEntityMap.get(taxItemFormulaIdEntry.getValue());
                if (calFormulaEntity == null) {
                    continue;
                }

                Map<String, Set<String>> dependentMap = calFormulaEntity.getDependentMap();
                if (CollectionUtils.isEmpty(dependentMap)) {
                    continue;
                }
                Set<String> accIdStrSet = dependentMap.get("AC");

                if (CollectionUtils.isEmpty(accIdStrSet)) {
                    continue;
                }

                // Dependencies are kept as strings, so each id is parsed to a long; a non-numeric
                // entry would throw NumberFormatException.
                accIdStrSet.forEach(str -> accIdSet.add(Long.parseLong(str)));
            }
        }
        return accIdSet;
    }

    /**
     * Sets the scale from the data type's show type: "num" uses the accumulator's own precision,
     * "amount" uses the currency's amount precision, and any other type leaves the scale unset.
     */
    private void setAccScale(AccumulatorInfo accInfo, DynamicObject accObject, CurrencyEntity currency) {
        String dataType = accObject.getString("datatype.showtype");
        switch (dataType) {
            case "num":
                accInfo.setScale(accObject.getInt("dataprecision.scale"));
                break;
            case "amount":
                accInfo.setScale(currency.getAmtPrecision());
                break;
            default:
                break;
        }
    }

}
