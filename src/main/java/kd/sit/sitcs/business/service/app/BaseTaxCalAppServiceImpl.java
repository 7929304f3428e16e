/*
 * Serves as the shared engine behind a per-app tax calculation service, where every entity name is
 * built from the app id prefix (appId + "_taxdatabasic", "_taxdata", "_taxrawdatabasic",
 * "_taxrawdata", "_accresult", "_accdetail"). A run flows through validation
 * (validateSrcDataForCal, validateFileInfo, validateDataInfo), confirmation of file versions,
 * merging of pushed source parameters into raw-data records, merging of raw data into tax data
 * through merge algorithms, merging of formula results, and finally a transactional save plus
 * status and count updates. All steps share one TaxCalContext and a map of TaxCalUnit keyed by
 * source data key; a failure is recorded on the context by data key, and later steps skip or
 * remove failed keys. New records get temporary ids (positive for raw data, negative for tax data)
 * that saveTaxAndRawData and mergeParamToRawData swap for generated ids, remapping the references
 * between records before they are written.
 */
package kd.sit.sitcs.business.service.app;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.algo.TaxDataBaseAlgoHandler;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.MergeAlgorithm;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.api.algo.AlgoHandler;
import kd.sit.sitbp.common.cal.enums.TaxDataOpEnum;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.AlgoHandlerEnum;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.SrcStatus;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.dataround.BaseDataRoundHandler;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.api.app.TaxReportAppService;
import kd.sit.sitcs.business.model.TaxDataMergeAlgorithmParamInitializer;

/**
 * Abstract base that concrete services extend with their app id and field lists; protected hooks
 * (generateTaxDataBasics, doConfirmFileVersion, extraDataDealBeforeSave, extraValidateRawData,
 * needPrePareData, packageTaxData, packageTaxRawData, packageTaxRawDataBasic, doValidateFileInfo,
 * markSrcStatusWhenFail, convertExchangeRate) let a subclass change single steps without copying
 * the pipeline.
 */
public abstract class BaseTaxCalAppServiceImpl implements TaxCalAppService {
    private static final Log LOGGER = LogFactory.getLog(BaseTaxCalAppServiceImpl.class);

    /**
     * Times named sections; every start key must be closed with the same key passed to end, which
     * is why callers build the key once and reuse it.
     */
    protected EffectLogger effectLogger;

    /**
     * Prefix for every entity name and remote service call in this class, so one subclass instance
     * only ever touches its own app's tables.
     */
    protected final String appId;
    /**
     * Property lists filled in by subclasses: rawDataBasicFields feeds the raw-basic query in
     * validateRawData and rawDataFields the raw-category query there, so these must name every
     * property later steps read from those records.
     */
    protected String rawDataBasicFields;
    protected String rawDataFields;
    protected String dataBasicFields;
    protected String dataFields;

    /**
     * The timing logger is named after the runtime subclass, so timings from different apps'
     * services can be told apart in the log.
     */
    protected BaseTaxCalAppServiceImpl(String appId) {
        this.appId = appId;
        effectLogger = new EffectLogger(getClass().getSimpleName(), "fixed", LOGGER);
    }

    /**
     * Service name is the app id with a fixed suffix, e.g. app id "abc" gives
     * "abcTaxCalAppService".
     */
    public String name() {
        return appId + "TaxCalAppService";
    }

    @Override
    public void confirmFileVersion(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> taxCalUnitMap) {
        // A random key per call keeps the timing sections of concurrent calls from pairing up with
        // each other.
        String logKey = UUID.randomUUID().toString();
        List<DynamicObject> unConfirmBasic = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        Map<Long, TaxCalUnit> fileIdHashNoBasic = Maps.newHashMapWithExpectedSize(taxCalUnitMap.size());
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            TaxCalUnit unit = entry.getValue();
            TaxDataWrapper taxData = unit.getTaxData();
            DynamicObject taxDataBasic;
            // The basic is read inside the condition only when the wrapper exists, so a unit with
            // no wrapper and a wrapper with no basic both land in the generation list.
            if ((taxData == null || (taxDataBasic = taxData.getBasicData()) == null)) {
                fileIdHashNoBasic.put(unit.getTaxFileId(), unit);
            } else if (!taxCalContext.isCancelOp() && isFileVersionUnlock(taxDataBasic)) {
                unConfirmBasic.add(taxDataBasic);
            }
        }

        LOGGER.info("Trace By Alex fileIdHashNoBasic: {}; unConfirmBasic: {}", fileIdHashNoBasic.size(), unConfirmBasic.size());
        if (!CollectionUtils.isEmpty(fileIdHashNoBasic)) {
            effectLogger.start("generateTaxDataBasics_" + logKey);
            // Only the ids and file ids of the generated basics are used; they are reloaded below
            // with the full property list and restricted to the task's period.
            List<DynamicObject> res = generateTaxDataBasics(taskEntity, fileIdHashNoBasic.keySet());
            effectLogger.end("generateTaxDataBasics_" + logKey);
            QFilter idFilter = new QFilter("id", "in", res.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
            PropertiesQueryInfo info = new PropertiesQueryInfo(appId + "_taxdatabasic");
            DynamicObject[] newTaxDataBasics = SitDataServiceHelper.commonQuery(info, new QFilter[]{yearMonthFilter, idFilter});
            for (DynamicObject taxDataBasic : newTaxDataBasics) {
                unConfirmBasic.add(taxDataBasic);
                long taxFileId = taxDataBasic.getLong("taxfile.boid");
                // Removing each matched file leaves in the map exactly the files for which
                // generation produced nothing, which the next block fails.
                TaxCalUnit calUnit = fileIdHashNoBasic.remove(taxFileId);
                calUnit.setTaxDataBasic(taxDataBasic);
            }

            if (!CollectionUtils.isEmpty(fileIdHashNoBasic)) {
                // Files that still have no basic fail with FILE_QUIT_TAX and their units are
                // dropped from the caller's map by source data key, so later steps never see them.
                CalFailTypeEnum.FailInstance msgInst = CalFailTypeEnum.FILE_QUIT_TAX.of(ResManager.loadKDString("该个税档案无有效的版本。", "BaseTaxCalAppServiceImpl_9", "sit-sitcs-business"));
                taxCalContext.bizFailByFileIds(msgInst, fileIdHashNoBasic.keySet());
                fileIdHashNoBasic.forEach((k, v) -> {
                    taxCalUnitMap.remove(v.getSrcDataKey());
                });
            }
        }


        // Confirmation covers both unlocked existing basics and every freshly generated basic, all
        // in one remote call.
        if (!CollectionUtils.isEmpty(unConfirmBasic)) {
            effectLogger.start("doConfirmFileVersion" + logKey);
            doConfirmFileVersion(taskEntity, unConfirmBasic);
            effectLogger.end("doConfirmFileVersion" + logKey);
            // The confirm call's return value is ignored; the basics are re-queried by id and
            // period so the units pick up whatever the remote confirmation changed.
            QFilter idFilter = new QFilter("id", "in", unConfirmBasic.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
            PropertiesQueryInfo info = new PropertiesQueryInfo(appId + "_taxdatabasic");
            DynamicObject[] objects = SitDataServiceHelper.commonQuery(info, new QFilter[]{yearMonthFilter, idFilter});
            for (DynamicObject object : objects) {
                // Results are matched back through the file id to the context's current data key;
                // a key whose unit was removed above is skipped by the null check.
                String dataKey = taxCalContext.getDataKey(object.getLong("taxfile.boid"));
                if (!StringUtils.isEmpty(dataKey)) {
                    TaxCalUnit calUnit = taxCalUnitMap.get(dataKey);
                    if (calUnit != null) {
                        calUnit.setTaxDataBasic(object);
                    }
                }
            }
        }
    }

    @Override
    public void splitTaxDataToSrc(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, BatchResult<TaxCalUnit> batchResult) {
        List<TaxCalUnit> taxCalUnitList = batchResult.getSuccessResult();
        if (CollectionUtils.isEmpty(taxCalUnitList)) {
            return;
        }

        List<TaxDataDynObjWrapper> taxDataDynWrappers = new ArrayList<>(taxCalUnitList.size());
        Map<Long, List<TaxDataDynObjWrapper>> srcDataDynWrapperMap = new HashMap<>(taxDataDynWrappers.size());
        Map<Long, TaxCalUnit> taxDataRelGroupMap = new HashMap<>(taxCalUnitList.size());

        for (TaxCalUnit taxCalUnit : taxCalUnitList) {
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            Map<Long, DynamicObject> categoryData = taxDataWrapper.getCategoryData();
            for (Map.Entry<Long, DynamicObject> taxDataEntry : categoryData.entrySet()) {
                DynamicObject taxData = taxDataEntry.getValue();
                taxDataDynWrappers.add(new TaxDataDynObjWrapper(taxData));
                // Maps each tax data id to its owning unit so a failed split record can be traced
                // back and the whole unit failed.
                taxDataRelGroupMap.put(taxData.getLong("id"), taxCalUnit);
            }

            Map<String, TaxDataWrapper> srcDataWrapperMap = taxCalUnit.getTaxRawDataMap();
            for (Map.Entry<String, TaxDataWrapper> srcDataWrapperEntry : srcDataWrapperMap.entrySet()) {
                TaxDataWrapper srcDataWrapper = srcDataWrapperEntry.getValue();
                Object srcStatus = srcDataWrapper.getBasicProp("srcstatus");
                Map<Long, DynamicObject> categorySrcData = srcDataWrapper.getCategoryData();
                for (Map.Entry<Long, DynamicObject> srcDataEntry : categorySrcData.entrySet()) {
                    DynamicObject srcData = srcDataEntry.getValue();
                    Long taxDataId = srcData.getLong("taxdata");
                    // Copies the raw basic's srcstatus onto each raw category under the nested
                    // path, so the split algorithm can read it from the category record alone.
                    srcData.set("taxdatabasic.srcstatus", srcStatus);
                    // Raw records are grouped under the tax data id stored in their "taxdata"
                    // field; several pushes of one file can therefore feed a single tax data
                    // record.
                    List<TaxDataDynObjWrapper> srcDataList = srcDataDynWrapperMap.computeIfAbsent(taxDataId, k -> new ArrayList<>(srcDataWrapperMap.size()));
                    srcDataList.add(new TaxDataDynObjWrapper(srcData));
                }
            }
        }

        // When no unit has raw categories there is nothing to split and the successes stay as they
        // are.
        if (CollectionUtils.isEmpty(srcDataDynWrapperMap)) {
            return;
        }

        BaseResult<AlgoHandler> algoHandlerResult = AlgoHandler.genAlgoHandler(AlgoHandlerEnum.LOCAL_CAL_SPLIT.getAlgoCode());
        if (!algoHandlerResult.isSuccess()) {
            batchResult.successToFail(algoHandlerResult.getMessage(), true);
            return;
        }

        // The handler reads the task under TaxDataBaseAlgoHandler.PARA_TAXTASK and the context
        // under "para_dataBatch".
        Map<String, Object> param = new HashMap<>(2);
        param.put(TaxDataBaseAlgoHandler.PARA_TAXTASK, taskEntity);
        param.put("para_dataBatch", taxCalContext);
        try {
            BatchResult<DynamicObject> algoResult = algoHandlerResult.getData().handleData(taxDataDynWrappers, srcDataDynWrapperMap, param);
            if (algoResult.isSuccess()) {
                List<ResultItem<DynamicObject>> failResultOriginals = algoResult.getFailResultOriginal();
                if (!CollectionUtils.isEmpty(failResultOriginals)) {
                    for (ResultItem<DynamicObject> failResultOriginal : failResultOriginals) {
                        Long taxDataId = failResultOriginal.getData().getLong("id");
                        // Failures are reported per tax data record, but batchResult tracks units,
                        // so the owning unit is looked up and failed with the record's message.
                        batchResult.successItemToFail(taxDataRelGroupMap.get(taxDataId), failResultOriginal.getMessage());
                    }
                }
            } else {
                batchResult.successToFail(algoResult.getMessage(), true);
            }
        } catch (Exception e) {
            batchResult.successToFail(e.getMessage(), true);
        }
    }

    @Override
    public void initOpRecord(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        for (Map.Entry<String, TaxCalUnit> entry : dataMap.entrySet()) {
            TaxCalUnit calUnit = entry.getValue();
            String dataKey = entry.getKey();
            TaxDataWrapper taxData = calUnit.getTaxData();
            if (taxData == null) {
                continue;
            }
            DynamicObject basicData = taxData.getBasicData();
            Map<Long, DynamicObject> dataCat = taxData.getCategoryData();
            // Only the raw data pushed under this unit's own key is stamped; raw data from other
            // pushes of the same file is touched just for its count below.
            TaxDataWrapper srcData = calUnit.getRawData(dataKey);
            if (srcData != null) {
                DynamicObject rawBasicData = srcData.getBasicData();
                Map<Long, DynamicObject> srcCat = srcData.getCategoryData();
                if (taxCalContext.isBizFail(dataKey)) {
                    if (taskEntity.isLocalCal()) {
                        markSrcStatusWhenFail(basicData, rawBasicData, srcCat, dataCat);
                    }
                } else {
                    basicData.set("calstatus", "1");
                    rawBasicData.set("calstatus", "1");
                    // A single Date instance gives the tax basic and the raw basic the same
                    // calculation timestamp.
                    Date date = new Date();
                    basicData.set("caldate", date);
                    rawBasicData.set("caldate", date);
                    // Each successful calculation adds one, e.g. a basic calculated twice before
                    // now shows 3.
                    basicData.set("caltimes", basicData.getInt("caltimes") + 1);
                    for (Map.Entry<String, TaxDataWrapper> wrapperEntry : calUnit.getTaxRawDataMap().entrySet()) {
                        DynamicObject rawDataBasic = wrapperEntry.getValue().getBasicData();
                        // Every live raw basic of the unit counts the calculation, not just the
                        // current push; basics with status "E" are skipped.
                        if (rawDataBasic != null && !"E".equals(rawDataBasic.getString("status"))) {
                            rawDataBasic.set("caltimes", rawDataBasic.getInt("caltimes") + 1);
                        }
                    }

                    // Local calculation means this service received and processed the data itself,
                    // so the source is RECEIVED with a pickup time; otherwise it is PUSHED for
                    // another side to process.
                    if (taskEntity.isLocalCal()) {
                        rawBasicData.set("srcstatus", SrcStatus.RECEIVED.getCode());
                        rawBasicData.set("caltaskgetdate", date);
                    } else {
                        rawBasicData.set("srcstatus", SrcStatus.PUSHED.getCode());
                    }
                    // Raw categories are always updated; tax categories are updated only for local
                    // calculation.
                    initSuccessStatus(taxCalContext, srcData, srcCat, taskEntity, true);
                    if (taskEntity.isLocalCal()) {
                        initSuccessStatus(taxCalContext, taxData, dataCat, taskEntity, false);
                    }
                }
            }
            // Written after the branches, so failed units and units without raw data also get
            // their reference count refreshed.
            basicData.set("srcrefnum", calUnit.srcRefNum());
        }
    }

    @Override
    public void saveTaxCalData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        TXHandle required = TX.required();
        try {
            //保存个税数据和源数据
            this.saveTaxAndRawData(taxCalContext, taskEntity, dataMap);
            //保存累计器计算结果及累计器计算明细
            this.saveAccData(taxCalContext, taskEntity, dataMap);
            if (taxCalContext.isTerminated()) {
                throw new KDBizException("operation canceled");
            }
        } catch (Exception e) {
            required.markRollback();
            LOGGER.error("By Alex saveTaxCalData error", e);
            throw new KDBizException(ResManager.loadKDString("个税计算数据保存失败。", "BaseSitAppServiceImpl_10", "sit-sitcs-business"));
        } finally {
            required.close();
        }
    }

    @Override
    public List<DynamicObject> queryRawDataBasicBySrcDataKey(TaxCalContext taxCalContext, List<String> srcDataKeys) {
        PropertiesQueryInfo rawDataBasicInfo = new PropertiesQueryInfo(appId + "_taxrawdatabasic");
        List<QFilter> filters = Lists.newArrayList(new QFilter("rawdatakey", "in", srcDataKeys), new QFilter("status", "!=", "E"));
        filters.add(new QFilter("taxtask.number", "is not null", null));
        if (taxCalContext.getTaxPeriod() != null) {
            filters.add(new QFilter("yearmonth", "=", taxCalContext.getTaxPeriod().yearMonth()));
        }
        DynamicObject[] taxRawDataBasic = SitDataServiceHelper.commonQuery(rawDataBasicInfo,
                filters.toArray(new QFilter[0]), "");
        return Lists.newArrayList(taxRawDataBasic);
    }

    @Override
    public void recoveryFromCache(TaxCalContext taxCalContext) {
        Map<Long, TaxTaskEntity> taskEntityMap = taxCalContext.getTaskEntityMap();
        if (CollectionUtils.isEmpty(taskEntityMap)) {
            return;
        }

        QFilter idFilter = new QFilter("id", "in", taskEntityMap.keySet());
        String taskEntityName = appId + "_taxtask";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taskEntityName);
        // Loads the unit, category and item-detail entries with the fields the calculation needs,
        // leaving out the multilingual text.
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(taskEntityName)
                .ignoreProp("multilanguagetext")
                .addSubProp("taxtaskunitentry", "taxunit", "declarestatus", "taxfilenum", "taxdatanum")
                .subProp("taxtaskcatgentry", "taxcategory", "taxdatanum", "calrule", "calrulebo", "taxdatanum")
                .subProp("taxtaskitemdetail", "taxitem", "splitalgo");
        String taskFields = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);
        Map<Long, TaxItemEntity> itemEntityMap = taxCalContext.getItemEntityMap();

        DynamicObject[] objects = serviceHelper.query(taskFields, new QFilter[]{idFilter});
        for (DynamicObject object : objects) {
            long id = object.getLong("id");
            TaxTaskEntity taskEntity = taskEntityMap.get(id);
            // Runtime objects are initialized before the record is attached, which taxTask(object)
            // relies on.
            taskEntity.initRunTimeObj(4);
            taskEntity.taxTask(object);

            Map<Long, TaxItemEntity> taxItemMap = taskEntity.getTaxItemMap();
            if (taxItemMap != null) {
                for (Map.Entry<Long, TaxItemEntity> entry : taxItemMap.entrySet()) {
                    // setValue replaces the entry in place, so the map keeps its keys while its
                    // values are swapped.
                    entry.setValue(itemEntityMap.get(entry.getKey()));
                }
            }
        }
    }

    @Override
    public void assembleCalFormula(TaxCalContext taxCalContext) {
        SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup("sitCsSitBsService");
        sitBsService.queryAccumulators(taxCalContext);
    }

    @Override
    public void mergeResultToAcc(Map<String, AddSumVO> addSumMap, Map<String, DynamicObject> accResultMap, Map<String, DynamicObject> accDetailMap) {
        for (Map.Entry<String, AddSumVO> addSumVOEntry : addSumMap.entrySet()) {
            String accUniqueCode = addSumVOEntry.getKey();
            AddSumVO addSumVO = addSumVOEntry.getValue();
            DynamicObject accResult = accResultMap.get(accUniqueCode);
            if (accResult == null) {
                continue;
            }
            accResult.set("resultvalue", addSumVO.getTotalValue());
            DynamicObject accDetail = accDetailMap.get(accUniqueCode);
            if (accDetail == null) {
                continue;
            }
            accDetail.set("currentvalue", addSumVO.getCurrentCalValue());
        }
    }

    @Override
    public void mergeResultToTaxData(TaxCalContext taxCalContext, Map<String, CalResultVO> sumResultMap, TaxDataWrapper taxData, Long catId) {
        for (Map.Entry<String, CalResultVO> entry : sumResultMap.entrySet()) {
            Pair<String, String> bizCode = TaxCalItemUniCodeResolver.bizCode(entry.getKey());
            Long itemId = BaseDataConverter.convert(bizCode.getValue(), Long.class);
            // A null row means the wrapper could not supply one for this item and category, so
            // that result is dropped.
            DynamicObject item = taxData.getOrAddItem(itemId, catId);
            if (item == null) {
                continue;
            }
            Object resultValue = entry.getValue().getCalResultValue();
            TaxItemEntity taxItem = taxCalContext.getItemEntityMap().get(itemId);
            if (SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
                String dataRound = DataRoundEnum.nameById(taxItem.getDataRoundId());
                int scale = taxItem.getDataPrecisionScale();
                resultValue = BaseDataRoundHandler.handle(BaseDataConverter.convert(resultValue, BigDecimal.class), dataRound, scale);
            } else {
                resultValue = BaseDataConverter.toString(resultValue);
            }
            item.set("calvalue", resultValue);
        }
    }

    @Override
    public void validateFileInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> result) {
        if (taxCalContext.isCancelOp()) {
            return;
        }
        Set<Long> taxFileBoIds = Sets.newHashSetWithExpectedSize(result.size());
        for (Map.Entry<String, TaxCalUnit> entry : result.entrySet()) {
            taxFileBoIds.add(entry.getValue().getTaxFileId());
        }
        Map<Long, DynamicObject> declareRecords = findLatestDeclareRecords(taxFileBoIds);

        Iterator<Map.Entry<String, TaxCalUnit>> iterator = result.entrySet().iterator();
        // Iterator removal lets failed entries leave the caller's map during iteration without a
        // concurrent modification error.
        while (iterator.hasNext()) {
            Map.Entry<String, TaxCalUnit> next = iterator.next();
            doValidateFileInfo(taxCalContext, taskEntity, next.getValue(), declareRecords.get(next.getValue().getTaxFileId()));
            if (taxCalContext.isBizFail(next.getKey())) {
                iterator.remove();
            }
        }
    }

    @Override
    public void validateDataInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> result) {
        Iterator<Map.Entry<String, TaxCalUnit>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TaxCalUnit> next = iterator.next();
            doValidateDataInfo(taxCalContext, taskEntity, next.getValue());
            if (taxCalContext.isBizFail(next.getKey())) {
                iterator.remove();
            }
        }
    }

    @Override
    public void updateTaskRefNum(TaxCalContext taxCalContext) {
        if (CollectionUtils.isEmpty(taxCalContext.getTaskEntityMap())) {
            return;
        }

        Set<Long> taxTaskIds = taxCalContext.getTaskEntityMap().keySet();
        Set<Long> filterTaskIds = Sets.newHashSetWithExpectedSize(taxTaskIds.size());
        String taskEntityName = appId + "_taxtask";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taskEntityName);
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(taskEntityName)
                .ignoreProp("multilanguagetext")
                .addSubProp("taxtaskunitentry", "taxunit", "declarestatus", "taxfilenum", "taxdatanum")
                .subProp("taxtaskcatgentry", "taxcategory", "taxdatanum", "calrule", "calrulebo", "taxdatanum")
                .subProp("taxtaskitemdetail", "taxitem", "splitalgo");
        String taskFields = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);
        QFilter idFilter = new QFilter("id", "in", taxTaskIds);
        DynamicObject[] objects = serviceHelper.query(taskFields, new QFilter[]{idFilter});

        // No task records means nothing to update or save.
        if (ArrayUtils.isEmpty(objects)) {
            return;
        }

        for (DynamicObject taskObj : objects) {
            long taxTaskId = taskObj.getLong("id");
            TaxTaskEntity task = taxCalContext.getTaskById(taxTaskId);
            if (task != null && task.isLocalCal()) {
                // Binds the queried record to the entity; the count loops below write through
                // task.taxCatObj, task.taxUnitObj and task.taxTask(), and objects is what gets
                // saved at the end.
                task.taxTask(taskObj);
                filterTaskIds.add(taxTaskId);
                // tmp statistics
                taskObj.set("taxpersoncount", 0);
                taskObj.set("isexisttaxrecord", Boolean.FALSE);
                DynamicObjectCollection taxTaskCatEntry = taskObj.getDynamicObjectCollection("taxtaskcatgentry");
                for (DynamicObject cat : taxTaskCatEntry) {
                    cat.set("taxdatanum", 0);
                }
                DynamicObjectCollection taxTaskUnitEntry = taskObj.getDynamicObjectCollection("taxtaskunitentry");
                for (DynamicObject unit : taxTaskUnitEntry) {
                    unit.set("taxfilenum", 0);
                }
            }
        }

        // Only local-calc tasks are counted, and only tax data rows that are not deleted and whose
        // basic was calculated.
        QFilter[] filters = {
            new QFilter("taxtask", "in", filterTaskIds),
            new QFilter("yearmonth", "=", taxCalContext.yearMonth()),
            new QFilter("status", "!=", "E"),
            new QFilter("taxdatabasic.calstatus", "=", YesOrNoEnum.YES.getCode())
        };


        String algoKey = getClass().getName();
        String taxDataEntity = appId + "_taxdata";

        DataSet copy4Cat = null;
        DataSet taskCount = null;

        DataSet copy4TaxUnit = null;
        DataSet unitCount = null;

        try {
            copy4Cat = QueryServiceHelper.queryDataSet(algoKey, taxDataEntity, "taxtask.id,taxcategory.id,taxfile.id", filters, "");
            // One row per task and category with its record count, e.g. three tax data rows for
            // category C give num 3.
            taskCount = copy4Cat.groupBy(new String[]{"taxtask.id", "taxcategory.id"}).count("num").finish();

            for (Row row : taskCount) {
                Long catId = row.getLong("taxcategory.id");
                Long taxTaskId = row.getLong("taxtask.id");
                Integer num = row.getInteger("num");
                TaxTaskEntity task = taxCalContext.getTaskById(taxTaskId);
                if (task == null) {
                    continue;
                }
                DynamicObject cat = task.taxCatObj(catId);
                if (cat != null) {
                    cat.set("taxdatanum", num);
                }
            }

            copy4TaxUnit = QueryServiceHelper.queryDataSet(algoKey, taxDataEntity, "taxtask.id,taxfile.taxunit.id,taxfile.id", filters, "");
            // distinct() collapses the rows of one file across categories, so the count per task
            // and unit is a number of files, not of records.
            unitCount = copy4TaxUnit.distinct().groupBy(new String[]{"taxtask.id", "taxfile.taxunit.id"}).count("num").finish();

            for (Row row : unitCount) {
                Long unitId = row.getLong("taxfile.taxunit.id");
                Long taxTaskId = row.getLong("taxtask.id");
                Integer num = row.getInteger("num");
                TaxTaskEntity task = taxCalContext.getTaskById(taxTaskId);
                if (task == null) {
                    continue;
                }
                DynamicObject taskObj = task.taxTask();
                // The task's person count accumulates over all its units, starting from the zero
                // set above.
                int taxPersonCount = taskObj.getInt("taxPersonCount") + num;
                taskObj.set("taxPersonCount", taxPersonCount);
                // Flags the task as having tax records as soon as any unit contributed a file.
                taskObj.set("isexisttaxrecord", taxPersonCount > 0);

                DynamicObject unit = task.taxUnitObj(unitId);
                if (unit != null) {
                    unit.set("taxfilenum", row.getInteger("num"));
                }
            }
        } finally {
            // Every data set is closed in finally, including on failure halfway through the
            // counting.
            if (copy4Cat != null) {
                copy4Cat.close();
            }

            if (taskCount != null) {
                taskCount.close();
            }

            if (copy4TaxUnit != null) {
                copy4TaxUnit.close();
            }

            if (unitCount != null) {
                unitCount.close();
            }
        }
        // All queried task records are saved, including those of tasks that are not local calc,
        // which were left unchanged.
        serviceHelper.save(objects);
    }

    @Override
    public DataSet queryRawDataBasicSetByOperateKey(String fields, Date payDate, String operateKey) {
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("operatekey", "=", operateKey));
        return queryRawDataBasicSet(payDate, fields, filters);
    }

    @Override
    public DataSet queryRawDataBasicSetBySrcDataKey(String fields, Date payDate, List<String> srcDataKeys) {
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("rawdatakey", "in", srcDataKeys));
        return queryRawDataBasicSet(payDate, fields, filters);
    }

    /**
     * Appends the "not deleted" filter and, when a pay date is given, a period filter derived from
     * it, then queries a data set the caller must close. The caller's filter list is changed in
     * place.
     */
    protected DataSet queryRawDataBasicSet(Date payDate, String fields, List<QFilter> filters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_taxrawdatabasic");
        filters.add(new QFilter("status", "!=", "E"));
        if (payDate != null) {
            int yearMonth = SitDateUtil.toYearMonth(payDate);
            filters.add(new QFilter("yearmonth", "=", yearMonth));
        }
        return serviceHelper.queryDataSet(BaseTaxCalAppServiceImpl.class.getSimpleName() + ".queryRawDataBasicSet",
                fields,
                filters.toArray(new QFilter[0]));
    }

    @Override
    public boolean validateSrcDataForCal(TaxCalContext context, Long taskId, boolean lockData, boolean holdLock, boolean failFast, List<String> srcDataKeys) {
        TaxTaskEntity task = context.getTaskById(taskId);
        if (task == null) {
            String messageTaskNotExists = ResManager.loadKDString("个税任务不存在。", "BaseSitAppServiceImpl_106",
                    "sit-sitcs-business");
            context.taxTaskFail(CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(messageTaskNotExists), taskId);
            return !failFast;
        }

        if (srcDataKeys == null) {
            srcDataKeys = context.dataKeyOfTaskMap().get(taskId);
            if (CollectionUtils.isEmpty(srcDataKeys)) {
                return true;
            }
        }

        Set<Long> successFaxFileIds = Sets.newHashSetWithExpectedSize(srcDataKeys.size());
        // Makes sure the key-to-file map and the failure map exist before reading, since both are
        // filled lazily.
        Map<String, Long> taxFileOfDataKey = context.computeTaxFileOfDataKeyIfAbsent(0);
        context.computeBizMsgIfAbsent(0);
        Map<String, BizMessage> failMsg = context.bizFailMsg();
        // Keys that already failed are left out, so their files are neither queried nor rechecked.
        for (String srcKey : srcDataKeys) {
            if (!failMsg.containsKey(srcKey)) {
                successFaxFileIds.add(taxFileOfDataKey.get(srcKey));
            }
        }

        List<Long> failFileIds = Lists.newArrayListWithExpectedSize(srcDataKeys.size());
        try {
            // Reverse map from file id to current key, used to reach a unit when a raw basic was
            // stored under another key.
            Map<Long, String> srcKeyOfFile = context.computeDataKeyOfTaxFileIfAbsent(0);

            // Query Source Data, Here Validate Current Logic And Merge Source Data
            validateRawData(context, failFast, task, successFaxFileIds, failFileIds, srcKeyOfFile);

            // 累加器序号在本地计算场景下计算
            if (context.isSuccess() && !CollectionUtils.isEmpty(successFaxFileIds) && task.isLocalCal()) {
                // Accumulator order only matters when this service computes the taxes itself and
                // earlier checks left files to check.
                validateAccSequence(context, failFast, task, successFaxFileIds, failFileIds, srcKeyOfFile);
            }
        } catch (Exception ex) {
            // Any exception fails the whole request with its type and message instead of
            // propagating.
            context.requestFail("Error occurs when validateSrcDataForCal " + ex.getClass().getSimpleName() + ":" + ex.getMessage());
        }
        return context.isSuccess();
    }

    protected void validateRawData(
        TaxCalContext context, boolean failFast, TaxTaskEntity task,
        Set<Long> successFaxFileIds, List<Long> failFileIds, Map<Long, String> srcKeyOfFile) {
        // Rows come newest calculation first, which is the order the units receive them in.
        List<DynamicObject> rawBasics = queryRawDataBasicByFileId(task, successFaxFileIds, rawDataBasicFields, "caldate desc");
        if (CollectionUtils.isEmpty(rawBasics)) {
            return;
        }
        for (DynamicObject basic : rawBasics) {
            String srcDataKey = basic.getString("rawdatakey");
            TaxCalUnit calUnit = context.bizDataOf(srcDataKey);
            if (calUnit == null) {
                long taxFileId = basic.getLong("taxfile.boid");
                // A basic stored under an older key still belongs to the file, so it is attached
                // to the unit of the file's current key.
                String srcKey = srcKeyOfFile.get(taxFileId);
                calUnit = context.bizDataOf(srcKey);
            }
            if (calUnit != null) {
                calUnit.addTaxRawDataBasic(basic);
            }
        }

        String messageRawDataSeqErr = ResManager.loadKDString("未按推送个税顺序进行计算回滚。", "BaseTaxCalTask_2", "sit-sitcs-business");
        BizMessage msgRawDataSeqErr = CalFailTypeEnum.RAW_DATA_SEQ_ERROR.of(messageRawDataSeqErr);
        List<Long> rawBasicIds = Lists.newArrayListWithExpectedSize(rawBasics.size());
        Iterator<Long> iterator = successFaxFileIds.iterator();
        while (iterator.hasNext()) {
            Long taxFileId = iterator.next();
            String srcDataKey = srcKeyOfFile.get(taxFileId);
            TaxCalUnit unit = context.bizDataOf(srcDataKey);
            // A unit that is not the latest push of its file would be calculated out of sequence.
            if (!unit.isCurrentLatest()) {
                if (failFast) {
                    context.requestFail(messageRawDataSeqErr);
                    return;
                }
                context.doBizFailByDataKey(msgRawDataSeqErr, srcDataKey);
                failFileIds.add(taxFileId);
                // Removing through the iterator keeps successFaxFileIds holding only files still
                // eligible, which validateAccSequence uses next.
                iterator.remove();
            } else {
                Map<String, TaxDataWrapper> rawDataMap = unit.getTaxRawDataMap();
                for (Map.Entry<String, TaxDataWrapper> entry : rawDataMap.entrySet()) {
                    DynamicObject rawDataBasic = entry.getValue().getBasicData();
                    // Only the basic of this unit's own key contributes its id, so only the
                    // current push's raw categories are loaded below.
                    if (StringUtils.equals(srcDataKey, rawDataBasic.getString("rawdatakey"))) {
                        rawBasicIds.add(rawDataBasic.getLong("id"));
                    }
                }
            }
        }

        String messageRawDataLocked = ResManager.loadKDString("源数据已锁定", "BaseSitAppServiceImpl_1", "sit-sitcs-business");
        BizMessage msgRawDataLocked = CalFailTypeEnum.RAW_DATA_LOCK.of(messageRawDataLocked);
        if (context.isSuccess() && task.isLocalCal()) {
            List<DynamicObject> rawDataList = queryRawDataByBasicId(task, rawBasicIds, rawDataFields, null, null);
            if (!CollectionUtils.isEmpty(rawDataList)) {
                for (DynamicObject rawData : rawDataList) {
                    String srcDataKey = rawData.getString("taxdatabasic.rawdatakey");
                    TaxCalUnit calUnit = context.bizDataOf(srcDataKey);
                    calUnit.addTaxRawData(rawData);
                    // A row whose business status is still below LOCK passes; any row at or beyond
                    // it counts as locked.
                    if (TaxDataBizStatusEnum.LOCK.isGreaterThan(rawData.getString("bizstatus"))) {
                        continue;
                    }
                    if (failFast) {
                        context.requestFail(messageRawDataLocked);
                        return;
                    }
                    long taxFileId = rawData.getLong("taxfile.boid");
                    failFileIds.add(taxFileId);
                    // The file leaves the success set so the accumulator check does not query it
                    // again.
                    successFaxFileIds.remove(taxFileId);
                    context.doBizFailByDataKey(msgRawDataLocked, srcDataKey);
                }
            }
        }
    }

    private void validateAccSequence(
        TaxCalContext context, boolean failFast, TaxTaskEntity task, Set<Long> successFaxFileIds, List<Long> failFileIds,
        Map<Long, String> srcKeyOfFile) {
        Date periodDate = task.getStartDate();
        List<DynamicObject> accResults = queryAccResultBy(task, successFaxFileIds, "id");
        if (CollectionUtils.isEmpty(accResults)) {
            return;
        }
        List<Long> accResultIds = accResults.stream().map(ele -> ele.getLong("id")).collect(Collectors.toList());
        // The day-level number of the task start bounds the search, e.g. details numbered above
        // that value are later than this calculation.
        int detailNumFrom = SitDateUtil.toYearMonthDay(periodDate);
        List<DynamicObject> accDetails = queryAccDetails(accResultIds, detailNumFrom, 0, false, false,
                "id,accresult.taxfile.id,accresult.accumulator.number,accresult.accumulator.name,detailnum,taxdataid");
        Map<Long, Set<String>> accNameMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> taxDataSet = Sets.newHashSetWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(accDetails)) {
            if (failFast) {
                context.requestFail(ResManager.loadKDString("未按照顺序计算。", "BaseTaxTaskAppServiceImpl_7", "sit-sitcs-business"));
            } else {
                for (DynamicObject data : accDetails) {
                    long taxFileId = data.getLong("accresult.taxfile.id");
                    failFileIds.add(taxFileId);
                    successFaxFileIds.remove(taxFileId);
                    // Linked sets keep accumulator labels in first-seen order and drop repeats, so
                    // the message lists each accumulator once.
                    Set<String> accName = accNameMap.computeIfAbsent(taxFileId, ky -> Sets.newLinkedHashSetWithExpectedSize(8));
                    accName.add(data.getString("accresult.accumulator.number") + data.getString("accresult.accumulator.name"));
                    taxDataSet.add(data.getLong("taxdataid"));
                }

                String msgInst = ResManager.loadKDString("未按照顺序计算\n（薪资核算任务：{0}已经有对应的个税计算结果；\n涉及到累加器：{1})", "AccFormulaNodeItemBuilder_0", "sit-sitbp-business");

                // The raw calculation tasks are found through the tax data ids recorded on the
                // offending details.
                Map<Long, Set<String>> rawTaskNameOfFile = queryRawTaskNameOfFile(context, taxDataSet);
                String split = ResManager.loadKDString("、", "AccFormulaNodeItemBuilder_1", "sit-sitbp-business");
                Joiner joiner = Joiner.on(split);
                for (Map.Entry<Long, Set<String>> entry : accNameMap.entrySet()) {
                    Long taxFileId = entry.getKey();
                    Set<String> taskNames = rawTaskNameOfFile.get(taxFileId);
                    // Empty task names give an empty first slot; the labels are joined with the
                    // localized separator.
                    context.calUnitFailByFileId(CalFailTypeEnum.ACCUMULATOR_ORDER_FAIL.of(
                            MessageFormat.format(msgInst, CollectionUtils.isEmpty(taskNames) ? "" : joiner.join(taskNames), joiner.join(entry.getValue()))), taxFileId);
                }

            }
        }
    }

    private Map<Long, Set<String>> queryRawTaskNameOfFile(TaxCalContext taxCalContext, Set<Long> taxDataSet) {
        // Maps each file id to labels (task number followed by name) of the raw calculation tasks
        // whose live raw rows are linked to the given tax data ids. It builds the entity name from
        // the context's app id.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taxCalContext.getAppId() + "_taxrawdata");
        QFilter dataFilter = new QFilter("taxdata", "in", taxDataSet);
        QFilter statusFilter = new QFilter("status", "!=", "E");
        DynamicObject[] taxData = serviceHelper.queryOriginalArray("taxfile.boid,taxdatabasic.rawcaltask.number,taxdatabasic.rawcaltask.name", new QFilter[]{dataFilter, statusFilter});
        HashMap<Long, Set<String>> result = Maps.newHashMapWithExpectedSize(taxData.length);
        for (DynamicObject datum : taxData) {
            long taxFileBoId = datum.getLong("taxfile.boid");
            String calTaskNumber = datum.getString("taxdatabasic.rawcaltask.number");
            Set<String> set = result.computeIfAbsent(taxFileBoId, ky -> Sets.newHashSetWithExpectedSize(4));
            set.add(calTaskNumber + datum.getString("taxdatabasic.rawcaltask.name"));
        }
        return result;
    }

    /**
     * Live raw basics of the given files that belong to the given task, with caller-chosen fields
     * and order.
     */
    public List<DynamicObject> queryRawDataBasicByFileId(TaxTaskEntity task, Collection<Long> taxFileIds, String fields, String orderBy) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_taxrawdatabasic");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("taxfile.boid", "in", taxFileIds));
        filters.add(new QFilter("status", "!=", "E"));
        filters.add(new QFilter("taxtask.id", "=", task.getId()));
        DynamicObject[] query = serviceHelper.query(fields, filters.toArray(new QFilter[0]), orderBy);
        return Lists.newArrayList(query);
    }

    private List<DynamicObject> queryRawDataByBasicId(
        TaxTaskEntity task, Collection<Long> rawBasicIds, String fields, String bizStatusFrom, String bizStatusTo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_taxrawdata");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("status", "!=", "E"));
        filters.add(new QFilter("taxdatabasic.id", "in", rawBasicIds));
        filters.add(new QFilter("taxdatabasic.status", "!=", "E"));
        filters.add(new QFilter("yearmonth", "=", task.yearMonth()));
        if (!StringUtils.isEmpty(bizStatusFrom)) {
            filters.add(new QFilter("bizstatus", ">=", bizStatusFrom));
        }

        if (!StringUtils.isEmpty(bizStatusTo)) {
            filters.add(new QFilter("bizstatus", "<=", bizStatusTo));
        }
        DynamicObject[] query = serviceHelper.query(fields, filters.toArray(new QFilter[0]));
        return Lists.newArrayList(query);
    }

    /**
     * Accumulator results of the files that cover the task. Accumulators with strategy "2" must
     * cover the task's end date and all others its start date, e.g. a strategy "2" result ending
     * before the task's end is not returned; the two conditions are joined with OR.
     */
    private List<DynamicObject> queryAccResultBy(TaxTaskEntity task, Collection<Long> taxFileIds, String fields) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_accresult");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("taxfile.boid", "in", taxFileIds));

        Date startDate = task.getStartDate();
        QFilter dateFilterStart = new QFilter("accumulator.bsedstrategy", "!=", "2");
        dateFilterStart.and("startdate", "<=", startDate);
        dateFilterStart.and("enddate", ">=", startDate);

        Date endDate = task.getEndDate();
        QFilter dateFilterEnd = new QFilter("accumulator.bsedstrategy", "=", "2");
        dateFilterEnd.and("startdate", "<=", endDate);
        dateFilterEnd.and("enddate", ">=", endDate);

        filters.add(dateFilterEnd.or(dateFilterStart));
        DynamicObject[] query = serviceHelper.query(fields, filters.toArray(new QFilter[0]));
        return Lists.newArrayList(query);
    }

    /**
     * Accumulator details of the given results limited by detail number. A bound of 0 means no
     * bound on that side, and the contain flags switch between inclusive and exclusive, e.g. from
     * D with containFrom false keeps numbers above D. Details with no tax data id are never
     * returned.
     */
    protected List<DynamicObject> queryAccDetails(Collection<Long> accResultIds, int detailNumFrom, int detailNumTo, boolean containFrom, boolean containTo, String fields) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_accdetail");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("accresult.id", "in", accResultIds));
        filters.add(new QFilter("taxdataid", ">", 0L));
        if (detailNumFrom != 0) {
            filters.add(new QFilter("detailnum", containFrom ? ">=" : ">", detailNumFrom));
        }

        if (detailNumTo != 0) {
            filters.add(new QFilter("detailnum", containTo ? "<=" : "<", detailNumTo));
        }
        DynamicObject[] query = serviceHelper.query(fields, filters.toArray(new QFilter[0]));
        return Lists.newArrayList(query);
    }

    @Override
    public void markSrcDataToDel(TaxCalContext context, Long taskId) {
        Map<Long, List<String>> keyOfTask = context.dataKeyOfTaskMap();
        // Keys that failed validation (e.g. cancelled out of push order, or locked) keep their data.
        List<String> srcDataKeys = keyOfTask.getOrDefault(taskId, Lists.newArrayList()).stream().filter(key -> !context.isBizFail(key)).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(srcDataKeys)) {
            return;
        }

        TaxTaskEntity taskEntity = context.getTaskById(taskId);
        if (srcDataKeys.size() < 1000) {
            doMarkSrcDataToDel(context, taskEntity, srcDataKeys);
        } else {
            List<List<String>> partition = Lists.partition(srcDataKeys, 500);
            for (List<String> list : partition) {
                doMarkSrcDataToDel(context, taskEntity, list);
            }
        }
    }

    /**
     * Live raw basics with status "C" for the keys are split: ones never calculated (calstatus not
     * "1") are deleted along with their raw categories, while calculated ones get status "D" and
     * their raw categories bizstatus TO_DEL. Writes run in one transaction; an exception is logged
     * and rolled back without being rethrown, so the caller does not learn of it.
     */
    protected void doMarkSrcDataToDel(TaxCalContext context, TaxTaskEntity taskEntity, List<String> srcDataKeys) {
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        // Without a task the period filter is left out and keys are matched across periods.
        if (taskEntity != null) {
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
            filters.add(yearMonthFilter);
        }
        filters.add(new QFilter("rawdatakey", "in", srcDataKeys));
        filters.add(new QFilter("status", "in", "C"));
        HRBaseServiceHelper basicHelper = new HRBaseServiceHelper(appId + "_taxrawdatabasic");
        DynamicObject[] rawDataBasic = basicHelper.query("id,status,calstatus", filters.toArray(new QFilter[0]));

        if (ArrayUtils.isEmpty(rawDataBasic)) {
            return;
        }
        List<Long> updateBasicIds = Lists.newArrayListWithExpectedSize(rawDataBasic.length);

        List<Long> deleteBasicIds = Lists.newArrayListWithExpectedSize(rawDataBasic.length);

        List<DynamicObject> updateBasic = Lists.newArrayListWithExpectedSize(rawDataBasic.length);
        for (DynamicObject object : rawDataBasic) {
            if (!"1".equals(object.getString("calstatus"))) {
                deleteBasicIds.add(object.getLong("id"));
            } else {
                updateBasic.add(object);
                object.set("status", "D");
                updateBasicIds.add(object.getLong("id"));
            }
        }

        // The filter list is reused for the raw-category query, so it is cleared and the period
        // filter added again.
        filters.clear();
        if (taskEntity != null) {
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
            filters.add(yearMonthFilter);
        }
        // Only raw categories of calculated basics are loaded here, because the uncalculated ones
        // are deleted by filter below.
        filters.add(new QFilter("taxdatabasic.id", "in", updateBasicIds));
        HRBaseServiceHelper rawHelper = new HRBaseServiceHelper(appId + "_taxrawdata");
        DynamicObject[] rawData = rawHelper.query("id,bizstatus", filters.toArray(new QFilter[0]));

        TXHandle required = TX.required();
        try {
            if (!ArrayUtils.isEmpty(rawData)) {
                for (DynamicObject datum : rawData) {
                    datum.set("bizstatus", TaxDataBizStatusEnum.TO_DEL.getCode());
                }
                rawHelper.save(rawData);
            }
            if (!CollectionUtils.isEmpty(updateBasic)) {
                basicHelper.save(updateBasic.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(deleteBasicIds)) {
                // Raw categories are deleted before their basics so no category is left pointing
                // at a removed basic.
                rawHelper.deleteByFilter(new QFilter("taxdatabasic.id", "in", deleteBasicIds).toArray());
                basicHelper.deleteByFilter(new QFilter("id", "in", deleteBasicIds).toArray());
            }
        } catch (Exception ex) {
            required.markRollback();
            LOGGER.error("BaseTaxCalAppServiceImpl.doMarkSrcDataToDel", ex);
        } finally {
            required.close();
        }
    }

    @Override
    public boolean updateReportTerminate(String operateKey) {
        String terminateCacheKey = operateKey + "Terminate";
        IAppCache appCache = AppCache.get("sitcs");
        appCache.put(terminateCacheKey, "1");
        TaxReportAppService taxReportAppService = TaxReportAppService.lookUpSitAppReportService(appId);
        taxReportAppService.updateReportStatus(operateKey, "E");
        return true;
    }

    @Override
    public void updateReportSrcReceiveComplete(String operateKey) {
        TaxReportAppService taxReportAppService = TaxReportAppService.lookUpSitAppReportService(appId);
        taxReportAppService.updateReportStatus(operateKey, "B");
    }

    /**
     * Returns, per file, the tax-data basic recorded on its latest declared record. Rows come
     * newest modification first and putIfAbsent keeps the first one per file, so the latest
     * declaration wins; the map value is the referenced basic, not the record itself.
     */
    private Map<Long, DynamicObject> findLatestDeclareRecords(Set<Long> taxFileBoIds) {
        Map<Long, DynamicObject> declareRecords = Maps.newHashMapWithExpectedSize(taxFileBoIds.size());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_persondeclarerecord");
        QFilter statusFilter = new QFilter("declarestatus", "=", YesOrNoEnum.YES.getCode());
        QFilter fileFilter = new QFilter("taxfile.boid", "in", taxFileBoIds);
        DynamicObject[] query = serviceHelper.query("id,taxfile,taxdatabasicid", new QFilter[]{statusFilter, fileFilter}, "modifytime desc");
        for (DynamicObject object : query) {
            declareRecords.putIfAbsent(object.getLong("taxfile.boid"), object.getDynamicObject("taxdatabasicid"));
        }
        return declareRecords;
    }

    @Override
    public void mergeParamToRawData(TaxCalContext context, Long taskId) {
        Map<Long, List<String>> dataKeyOfTask = context.dataKeyOfTaskMap();
        if (CollectionUtils.isEmpty(dataKeyOfTask)) {
            return;
        }
        List<String> srcDataKeys = dataKeyOfTask.get(taskId);
        if (CollectionUtils.isEmpty(srcDataKeys)) {
            return;
        }

        Map<String, TaxCalUnit> taxCalUnitMap = Maps.newHashMapWithExpectedSize(srcDataKeys.size());
        context.computeBizMsgIfAbsent(0);
        Map<String, BizMessage> failMsg = context.bizFailMsg();
        for (String srcKey : srcDataKeys) {
            if (failMsg.containsKey(srcKey)) {
                continue;
            }
            // Units come from the context by key, so this map shares objects with the context and
            // the merge edits them in place.
            taxCalUnitMap.put(srcKey, context.bizDataOf(srcKey));
        }

        if (CollectionUtils.isEmpty(taxCalUnitMap)) {
            return;
        }

        TaxTaskEntity taskEntity = context.getTaskById(taskId);
        if (context.isCancelOp()) {
            mergeParamToRawDataForCancel(context, taskEntity, taxCalUnitMap);
        } else {
            mergeParamToRawDataForCal(context, taskEntity, taxCalUnitMap);
        }

        List<DynamicObject> newRawBasic = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        List<DynamicObject> newRaw = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        List<DynamicObject> oldRawBasic = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        List<DynamicObject> oldRaw = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            TaxCalUnit value = entry.getValue();
            Map<String, TaxDataWrapper> taxRawDataMap = value.getTaxRawDataMap();
            List<String> dataKeys = value.getSrcDataKeys();
            // Only wrappers of the unit's own source keys are saved; other raw data attached to
            // the unit is left alone.
            for (String dataKey : dataKeys) {
                TaxDataWrapper wrapper = taxRawDataMap.get(dataKey);
                if (wrapper == null) {
                    continue;
                }
                DynamicObject basicData = wrapper.getBasicData();
                // Records loaded from the database keep their ids; only new ones hold the
                // temporary ids from the merge.
                if (basicData.getDataEntityState().getFromDatabase()) {
                    oldRawBasic.add(basicData);
                } else {
                    basicData.set("calstatus", "1");
                    newRawBasic.add(basicData);
                }

                Map<Long, DynamicObject> categoryData = wrapper.getCategoryData();
                if (CollectionUtils.isEmpty(categoryData)) {
                    continue;
                }

                for (Map.Entry<Long, DynamicObject> rawEntry : categoryData.entrySet()) {
                    DynamicObject rawData = rawEntry.getValue();
                    if (rawData.getDataEntityState().getFromDatabase()) {
                        oldRaw.add(rawData);
                    } else {
                        newRaw.add(rawData);

                        rawData.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
                        rawData.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId());
                        rawData.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId());
                        rawData.set("exportoprecord", TaxDataOpEnum.EXPORT_ROLLBACK.getId());
                        rawData.set("lockoprecord", TaxDataOpEnum.LOCK_ROLLBACK.getId());
                        rawData.set("importoprecord", TaxDataOpEnum.IMPORT_ROLLBACK.getId());
                        rawData.set("reportoprecord", TaxDataOpEnum.REPORT_ROLLBACK.getId());
                        rawData.set("endoprecord", TaxDataOpEnum.END_ROLLBACK.getId());
                    }
                }
            }
        }

        ORM orm = ORM.create();
        Map<Long, Long> newRawBasicIdMapping = Maps.newHashMapWithExpectedSize(newRawBasic.size());
        if (!CollectionUtils.isEmpty(newRawBasic)) {
            // Basic ids are mapped first so the category references can be rewritten from the
            // mapping below.
            mappingId(orm, newRawBasicIdMapping, newRawBasic);
        }

        if (!CollectionUtils.isEmpty(newRaw)) {
            Map<Long, Long> idMapping = Maps.newHashMapWithExpectedSize(newRaw.size());
            mappingId(orm, idMapping, newRaw);

            for (DynamicObject object : newRaw) {
                Object basic = object.get("taxdatabasic");
                // A category that holds its basic as a temporary Long id is pointed at the basic's
                // generated id; an id missing from the mapping is left as is.
                if (basic instanceof Long) {
                    Long newBasicId = newRawBasicIdMapping.get(basic);
                    if (newBasicId != null) {
                        object.set("taxdatabasic", newBasicId);
                    }
                } else {
                    object.set("taxdatabasic", basic);
                }
            }
        }

        // requiresNew keeps these writes apart from any caller transaction, so a later rollback of
        // the caller does not undo them.
        TXHandle required = TX.requiresNew();
        HRBaseServiceHelper taxRawDataBasicService = new HRBaseServiceHelper(appId + "_taxrawdatabasic");
        HRBaseServiceHelper taxRawDataService = new HRBaseServiceHelper(appId + "_taxrawdata");
        try {
            // Basics are written before categories so the category references point at existing
            // rows.
            if (!CollectionUtils.isEmpty(newRawBasic)) {
                taxRawDataBasicService.save(newRawBasic.toArray(new DynamicObject[0]));
            }

            if (!CollectionUtils.isEmpty(oldRawBasic)) {
                taxRawDataBasicService.save(oldRawBasic.toArray(new DynamicObject[0]));
            }

            if (!CollectionUtils.isEmpty(newRaw)) {
                taxRawDataService.save(newRaw.toArray(new DynamicObject[0]));
            }

            if (!CollectionUtils.isEmpty(oldRaw)) {
                taxRawDataService.save(oldRaw.toArray(new DynamicObject[0]));
            }
            // Termination leaves the writes rolled back without an exception, so the caller simply
            // continues.
            if (context.isTerminated()) {
                required.markRollback();
            }
        } catch (Exception ex) {
            required.markRollback();
            LOGGER.error("By Alex saveTaxCalData error", ex);
            throw new KDBizException(ResManager.loadKDString("个税计算数据保存失败。", "BaseSitAppServiceImpl_10", "sit-sitcs-business"));
        } finally {
            required.close();
        }
    }

    @Override
    public void mergeParamToRawData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> taxCalUnitMap) {
        if (taxCalContext.isCancelOp()) {
            mergeParamToRawDataForCancel(taxCalContext, taskEntity, taxCalUnitMap);
        } else {
            mergeParamToRawDataForCal(taxCalContext, taskEntity, taxCalUnitMap);
        }
    }

    /**
     * Prepares raw data for deletion on a cancel operation. A unit that is not the latest push
     * fails with a sequence error, and when taxCalContext.validate() is true the whole request
     * fails at once. Units without current raw data fail as already deleted, and a unit with any
     * locked category fails as locked. The rest are marked deleted ("E") directly for local
     * calculation, or set to TO_DEL for the other side to remove.
     */
    private void mergeParamToRawDataForCancel(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> taxCalUnitMap) {
        String messageRawDataSeqErr = ResManager.loadKDString("未按推送个税顺序进行计算回滚。", "BaseTaxCalTask_2", "sit-sitcs-business");
        BizMessage msgRawDataSeqErr = CalFailTypeEnum.RAW_DATA_SEQ_ERROR.of(messageRawDataSeqErr);
        outer:
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            String srcDataKey = entry.getKey();
            TaxCalUnit taxCalUnit = entry.getValue();
            if (!taxCalUnit.isCurrentLatest()) {
                taxCalContext.doBizFailByDataKey(msgRawDataSeqErr, srcDataKey);
                if (taxCalContext.validate()) {
                    taxCalContext.requestFail(messageRawDataSeqErr);
                    return;
                }
                continue;
            }

            TaxDataWrapper currentRawData = taxCalUnit.currentRawData();
            if (currentRawData == null) {
                taxCalContext.doBizFailByDataKey(CalFailTypeEnum.RE_DELETE.of(ResManager.loadKDString("数据已删除，不可重复删除。", "TaxCalCancelHandler_1", "sit-sitcs-business")), srcDataKey);
                continue;
            }
            Map<Long, DynamicObject> categoryData = currentRawData.getCategoryData();
            for (Map.Entry<Long, DynamicObject> catEntry : categoryData.entrySet()) {
                DynamicObject srcCategory = catEntry.getValue();
                if (YesOrNoEnum.isYes(srcCategory.getString("lockoprecord.result"))) {
                    String message = ResManager.loadKDString("源数据已锁定", "BaseSitAppServiceImpl_1", "sit-sitcs-business");
                    taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK, message);
                    if (taxCalContext.validate()) {
                        taxCalContext.requestFail(message);
                        return;
                    }
                    // One locked category blocks the whole unit, so the outer loop moves on
                    // without marking any of its categories.
                    continue outer;
                }
            }
            if (taskEntity.isLocalCal()) {
                currentRawData.getBasicData().set("status", "E");
                categoryData.forEach((k, v) -> v.set("status", "E"));
            } else {
                categoryData.forEach((k, v) -> v.set("bizstatus", TaxDataBizStatusEnum.TO_DEL.getCode()));
            }
        }
    }

    /**
     * Turns each unit's pushed parameters into raw basic, category and item records. Exchange
     * rates are applied first when needed, then the unit's raw basic is reused or created and
     * restamped, and every pushed item is written into a category and item row. A missing task
     * item, a locked or reported category, or a veto from packageTaxRawData fails the unit and
     * moves to the next, leaving edits made so far in place. Categories from earlier pushes that
     * this push no longer contains are marked deleted.
     */
    private void mergeParamToRawDataForCal(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> taxCalUnitMap) {
        // Temporary ids start at 2 and grow (2, 3, 4...) so they never clash within this call; the
        // save step replaces them with generated ids.
        AtomicInteger idGen = new AtomicInteger(1);
        boolean currencyNeedCovert = taxCalContext.isNeedRateExchange();

        HRBaseServiceHelper taxRawDataBasicService = new HRBaseServiceHelper(appId + "_taxrawdatabasic");
        HRBaseServiceHelper taxRawDataService = new HRBaseServiceHelper(appId + "_taxrawdata");

        String messageRawDataSeqErr = ResManager.loadKDString("未按推送个税顺序进行计算回滚。", "BaseTaxCalTask_2", "sit-sitcs-business");
        BizMessage msgRawDataSeqErr = CalFailTypeEnum.RAW_DATA_SEQ_ERROR.of(messageRawDataSeqErr);
        outer:
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            String srcDataKey = entry.getKey();
            if (taxCalContext.isBizFail(srcDataKey)) {
                continue;
            }

            TaxCalUnit taxCalUnit = entry.getValue();
            if (!taxCalUnit.isCurrentLatest()) {
                taxCalContext.doBizFailByDataKey(msgRawDataSeqErr, srcDataKey);
                if (taxCalContext.failFast()) {
                    taxCalContext.requestFail(messageRawDataSeqErr);
                    return;
                }
                continue;
            }

            // The source map is changed in place by the currency conversion, so the rounded
            // amounts are what get packaged below.
            Map<String, Object> srcParam = taxCalUnit.getSrcData();
            if (currencyNeedCovert) {
                convertExchangeRate(srcParam, taskEntity, taxCalContext.getRawCurrency().getId());
            }
            TaxDataWrapper srcData = taxCalUnit.getTaxRawDataBasic(srcDataKey);
            DynamicObject taxDataBasic;

            // No raw basic for this key yet: an empty record with a temporary id is created and
            // registered in the unit.
            if (srcData == null) {
                taxDataBasic = taxRawDataBasicService.generateEmptyDynamicObject();
                taxDataBasic.set("id", idGen.incrementAndGet());
                taxDataBasic.set("rawdatakey", srcDataKey);
                srcData = taxCalUnit.addTaxRawDataBasic(taxDataBasic);
            } else {
                taxDataBasic = srcData.getBasicData();
            }
            // The key is written again for basics loaded from the database too, so every basic
            // carries the key it is stored under.
            taxDataBasic.set("rawdatakey", srcDataKey);

            packageTaxRawDataBasic(taxDataBasic, taxCalUnit, taxCalContext, taskEntity);
            srcData.setBasicProp("srcstatus", "0");
            // Item rows are cleared and rebuilt from the current push, so items absent from it
            // disappear.
            srcData.clearItems();

            Set<Long> catIds = Sets.newHashSetWithExpectedSize(16);
            // Each pushed item is a map carrying taxCategoryId, taxItemId, itemValue, dataDirect
            // and possibly originalValue.
            List<Map<String, Object>> items = (List<Map<String, Object>>) srcParam.get("items");
            if (!CollectionUtils.isEmpty(items)) {
                for (Map<String, Object> item : items) {
                    Long taxCategoryId = (Long) item.get("taxCategoryId");
                    Long taxItemId = (Long) item.get("taxItemId");
                    // Items must be configured on the task; otherwise the unit fails, naming the
                    // item and category by name when known and by id otherwise.
                    TaxItemEntity taxItem = taskEntity.getTaxItem(taxItemId);
                    if (taxItem == null) {
                        taxItem = taxCalContext.getItemEntityMap().get(taxItemId);
                        TaxCategoryEntity taxCategory = taskEntity.getTaxCategory(taxCategoryId);
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.ITEM_NOT_EXIST, ResManager.loadKDString("个税任务中不存在个税项目{0} - {1}", "BaseSitAppServiceImpl_1",
                                "sit-sitcs-business",
                                taxItem == null ? taxItemId : LocaleString.fromMap(taxItem.getName()),
                                taxCategory == null ? taxCategoryId : taxCategory.getNameLocaleString()));
                        continue outer;
                    }

                    // The first item of each category in this push resets that category once;
                    // later items of the same category keep what was added.
                    if (catIds.add(taxCategoryId)) {
                        srcData.clearCategoryAtFirst(taxCategoryId);
                    }

                    DynamicObject srcCategory = srcData.getCategory(taxCategoryId);
                    if (srcCategory == null) {
                        srcCategory = taxRawDataService.generateEmptyDynamicObject();
                        srcCategory.set("id", idGen.incrementAndGet());
                        srcCategory.set("taxdatabasic", srcData.getBasicData());
                        srcCategory.set("taxcategory", taxCategoryId);
                        srcData.addCategoryData(srcCategory);
                    } else if (taskEntity.isLocalCal()) {
                        if (YesOrNoEnum.isYes(srcCategory.getString("lockoprecord.result"))) {
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                    ResManager.loadKDString("源数据已经推送并锁定", "BaseSitAppServiceImpl_1", "sit-sitcs-business"));
                            continue outer;
                        }
                    } else if (YesOrNoEnum.isYes(srcCategory.getString("reportoprecord.result"))) {
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                ResManager.loadKDString("源数据已经推送并标记申报", "BaseSitAppServiceImpl_8", "sit-sitcs-business"));
                        continue outer;
                    }

                    srcCategory.set("taxcategory", taxCategoryId);
                    // packageTaxRawData also sets the category's period, which
                    // packageTaxRawDataEntry reads for the item row.
                    if (!packageTaxRawData(srcCategory, taxCalUnit, taxCalContext, taskEntity, taxCategoryId)) {
                        continue outer;
                    }

                    DynamicObject itemObj = srcData.getItem(taxItemId, taxCategoryId);
                    if (itemObj == null) {
                        itemObj = srcCategory.getDynamicObjectCollection("entryentity").addNew();
                        itemObj.set("taxitem", taxItemId);
                    }

                    packageTaxRawDataEntry(itemObj, srcCategory, item, taxItem);
                    srcData.addItem(itemObj, taxCategoryId);
                }
            }

            // In validate mode existing categories are rechecked for lock or report marks;
            // otherwise categories not pushed this time, e.g. category 20 when an earlier push had
            // 10 and 20 and this one only 10, are marked "E".
            srcData.getCategoryData().forEach((k, val) -> {
                if (taxCalContext.validate()) {
                    if (taskEntity.isLocalCal()) {
                        if (YesOrNoEnum.isYes(val.getString("lockoprecord.result"))) {
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                    ResManager.loadKDString("源数据已经推送并锁定", "BaseSitAppServiceImpl_1", "sit-sitcs-business"));
                        }
                    } else if (YesOrNoEnum.isYes(val.getString("reportoprecord.result"))) {
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                ResManager.loadKDString("源数据已经推送并标记申报", "BaseSitAppServiceImpl_8", "sit-sitcs-business"));
                    }
                } else if (!catIds.contains(k)) {
                    val.set("status", "E");
                }
            });
        }
    }

    @Override
    public void mergeRawDataToTaxData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        HRBaseServiceHelper taxDataService = new HRBaseServiceHelper(taxCalContext.getAppId() + "_taxdata");
        // Negative temporary ids (-2, -3, ...) never collide with the positive ones used for new
        // raw data, since both share one id mapping at save time.
        AtomicInteger idGen = new AtomicInteger(-1);
        outer:
        for (Iterator<Map.Entry<String, TaxCalUnit>> iterator = dataMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, TaxCalUnit> entry = iterator.next();
            String srcDataKey = entry.getKey();
            TaxCalUnit taxCalUnit = entry.getValue();
            if (taxCalContext.isBizFail(srcDataKey)) {
                continue;
            }

            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            if (taxDataWrapper == null) {
                iterator.remove();
                continue;
            }

            // Items are cleared so the totals are rebuilt from the raw data rather than added to
            // old values.
            taxDataWrapper.clearItems();
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();
            boolean isEmpty = false;
            if (!CollectionUtils.isEmpty(srcDataMap)) {
                for (Map.Entry<String, TaxDataWrapper> srcWrapperEntry : srcDataMap.entrySet()) {
                    TaxDataWrapper srcWrapper = srcWrapperEntry.getValue();
                    Map<Long, DynamicObject> srcCategoryData = srcWrapper.getCategoryData();

                    Object basicStatus = srcWrapper.getBasicProp("status");
                    if ("E".equals(basicStatus)) {
                        continue;
                    }
                    // A raw basic marked "D" becomes "E" with its categories DO_DEL, and
                    // contributes nothing to the totals.
                    if ("D".equals(basicStatus)) {
                        srcWrapper.setBasicProp("status", "E");
                        for (Map.Entry<Long, DynamicObject> srcEntry : srcCategoryData.entrySet()) {
                            DynamicObject value = srcEntry.getValue();
                            value.set("status", "E");
                            value.set("bizstatus", TaxDataBizStatusEnum.DO_DEL.getCode());
                        }
                        continue;
                    }

                    if (!taxCalContext.isCancelOp()) {
                        // Only on a calculation operation, and only for the push currently being
                        // calculated, do the raw categories take file, unit and employment
                        // references from the tax basic.
                        if (taxCalUnit.isCurrentCal((String) srcWrapper.getBasicProp("rawdataKey"))) {
                            copyInfoFromDataBasicToRawData(taxDataWrapper, srcWrapper);
                        }
                    }

                    for (Map.Entry<Long, DynamicObject> srcCatEntry : srcCategoryData.entrySet()) {
                        Long taxCategoryId = srcCatEntry.getKey();
                        DynamicObject srcCategory = srcCatEntry.getValue();
                        if ("E".equals(srcCategory.getString("status"))) {
                            continue;
                        }

                        DynamicObject dataCategory = taxDataWrapper.getCategory(taxCategoryId);
                        Map<String, Object> taxFile = (Map) taxCalUnit.getExtraParam("TF");
                        if (dataCategory == null) {
                            dataCategory = taxDataService.generateEmptyDynamicObject();
                            dataCategory.set("id", idGen.decrementAndGet());
                            dataCategory.set("taxCategory", srcCategory.get("taxCategory"));
                            dataCategory.set("taxdatabasic", taxDataWrapper.getBasicData());
                            packageTaxData(taxCalContext, dataCategory, srcCategory, taskEntity, taxDataWrapper, taxFile);
                            taxDataWrapper.addCategoryData(dataCategory);
                        } else if ("E".equals(dataCategory.getString("status"))) {
                            dataCategory.set("taxunit", taxCalUnit.getTaxUnitId());
                        }
                        dataCategory.set("taxfile", taxDataWrapper.getBasicProp("taxfile"));

                        dataCategory.set("status", "C");
                        // The raw category is linked to the tax data id, which may be a temporary
                        // one; saveTaxAndRawData remaps it.
                        srcCategory.set("taxdata", dataCategory.get("id"));
                        BaseResult<?> res = doMergeRawDataToTaxData(taxCalContext, taskEntity, taxDataWrapper, srcCategory, taxCategoryId, false);
                        if (!res.isSuccess()) {
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.CAL_FORMULA_FAIL, res.getMessage());
                            // One failed merge fails the whole unit and moves to the next unit,
                            // leaving its other categories unmerged.
                            continue outer;
                        }
                    }

                    taxDataWrapper.setBasicProp("refoprecord", taxCalContext.getFixParam("referOpId"));
                }
            } else {
                isEmpty = true;
            }

            Map<Long, DynamicObject> categoryData = taxDataWrapper.getCategoryData();
            if (CollectionUtils.isEmpty(categoryData)) {
                continue;
            }

            if (isEmpty) {
                for (Map.Entry<Long, DynamicObject> objectEntry : categoryData.entrySet()) {
                    objectEntry.getValue().set("status", "E");
                }
            } else {
                for (Map.Entry<Long, DynamicObject> objectEntry : categoryData.entrySet()) {
                    Long catId = objectEntry.getKey();
                    DynamicObject prepareData = taxCalUnit.getPrepareData(catId);
                    if (prepareData == null) {
                        continue;
                    }

                    // Prepared data passes isPrepare true, so items of the from-tax calculation
                    // type are merged too.
                    BaseResult<?> res = doMergeRawDataToTaxData(taxCalContext, taskEntity, taxDataWrapper, prepareData, catId, true);
                    if (!res.isSuccess()) {
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.CAL_FORMULA_FAIL, res.getMessage());
                        break;
                    }
                    taxDataWrapper.setBasicProp("refoprecord", taxCalContext.getFixParam("referOpId"));
                }
            }
        }
    }

    /**
     * Copies file, employee version, tax unit, position relation and employment references from
     * the tax basic onto every category of the raw wrapper, so raw rows point to the same file
     * version as the tax data. The tax unit is read as its id.
     */
    private void copyInfoFromDataBasicToRawData(TaxDataWrapper taxDataWrapper, TaxDataWrapper srcWrapper) {
        Map<Long, DynamicObject> categoryData = srcWrapper.getCategoryData();
        if (categoryData != null) {
            for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
                DynamicObject taxRawData = entry.getValue();
                taxRawData.set("taxfile", taxDataWrapper.getBasicProp("taxfile"));
                taxRawData.set("employeevid", taxDataWrapper.getBasicProp("employeevid"));
                taxRawData.set("taxunit", taxDataWrapper.getBasicProp("taxunit.id"));
                taxRawData.set("empposorgrel", taxDataWrapper.getBasicProp("empposorgrel"));
                taxRawData.set("employment", taxDataWrapper.getBasicProp("employment"));
            }
        }
    }

    /**
     * Merges the item rows of one raw or prepared category into the tax data items of the same
     * category. Each item needs a merge algorithm chosen by task, data direction, category and
     * item; genParams fills the shared param map before merge uses it. It returns the first
     * failure from building or merging, otherwise success with no data.
     */
    private BaseResult<?> doMergeRawDataToTaxData(
        TaxCalContext taxCalContext, TaxTaskEntity taskEntity, TaxDataWrapper taxDataWrapper, DynamicObject srcCategory, Long taxCategoryId, boolean isPrepare) {
        DynamicObjectCollection srcDataEntry = srcCategory.getDynamicObjectCollection("entryentity");
        for (DynamicObject srcItem : srcDataEntry) {
            long itemId = srcItem.getLong("taxitem.id");
            // When the taxitem reference has no id, the field holds a plain id value, which is
            // converted directly.
            if (itemId == 0) { // compatible
                itemId = BaseDataConverter.convert(srcItem.get("taxitem"), Long.class);
            }
            TaxItemEntity taxItemEntity = taskEntity.getTaxItem(itemId);
            // Items not on the task are skipped, and outside prepared data so are items whose
            // calculation type is from-tax, since those are produced by the calculation rather
            // than summed from source.
            if (taxItemEntity == null || !isPrepare && CalTaxTypeEnum.fromTaxById(taxItemEntity.getCaltaxtypeId())) {
                continue;
            }

            HashMap<String, Object> param = new HashMap<>(16);
            BaseResult<MergeAlgorithm> algorithm = MergeAlgorithm.genMergeAlgorithm(taskEntity, srcItem.getString("datadirect"), taxCategoryId, itemId, param);
            if (algorithm.isSuccess()) {
                DynamicObject taxItem = taxDataWrapper.getOrAddItem(itemId, taxCategoryId);
                MergeAlgorithm mergeAlgorithm = algorithm.getData();
                // 参数流转，初始化
                mergeAlgorithm.genParams(taxItem, srcItem, param, TaxDataMergeAlgorithmParamInitializer.INSTANCE);
                BaseResult<DynamicObject> merge = mergeAlgorithm.merge(taxItem, srcItem, param);
                if (!merge.isSuccess()) {
                    return merge;
                }
            } else {
                return algorithm;
            }
        }

        return BaseResult.success(null);
    }

    /**
     * Splits tax basics, tax categories, raw basics and raw categories into new and loaded records
     * and writes them. Failed units still save their tax basic, but their categories are left out;
     * loaded categories are written only when the unit calculates that category. All new records
     * get generated ids through one shared mapping, and references from tax and raw categories to
     * temporary ids are rewritten before saving. Raw basic ids and from-tax item results are then
     * copied back into the units.
     */
    private void saveTaxAndRawData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        // Roughly four categories per unit is the assumed capacity for the category lists.
        int dataSize = dataMap.size() * 4;
        List<DynamicObject> newDataBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldDataBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> newData = new ArrayList<>(dataSize);
        List<DynamicObject> oldData = new ArrayList<>(dataSize);

        List<DynamicObject> newRawBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldRawBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> newRaw = new ArrayList<>(dataSize);
        List<DynamicObject> oldRaw = new ArrayList<>(dataSize);

        for (Map.Entry<String, TaxCalUnit> groupEntry : dataMap.entrySet()) {
            TaxCalUnit calUnit = groupEntry.getValue();
            TaxDataWrapper taxData = calUnit.getTaxData();
            DynamicObject basicData = taxData.getBasicData();
            if (basicData.getDataEntityState().getFromDatabase()) {
                oldDataBasic.add(basicData);
            } else {
                newDataBasic.add(basicData);
            }

            if (!taxCalContext.isBizFail(groupEntry.getKey())) {
                Map<Long, DynamicObject> categoryData = taxData.getCategoryData();
                for (Map.Entry<Long, DynamicObject> dataEntry : categoryData.entrySet()) {
                    DynamicObject data = dataEntry.getValue();
                    if (data.getDataEntityState().getFromDatabase()) {
                        // Loaded categories that this unit does not calculate are left unwritten,
                        // keeping other categories' data untouched.
                        if (calUnit.isCurrentCalCat(dataEntry.getKey())) {
                            oldData.add(data);
                        }
                    } else {
                        newData.add(data);
                    }
                }
            }

            Map<String, TaxDataWrapper> srcDataMap = calUnit.getTaxRawDataMap();
            if (CollectionUtils.isEmpty(srcDataMap)) {
                continue;
            }

            for (Map.Entry<String, TaxDataWrapper> srcEntry : srcDataMap.entrySet()) {
                TaxDataWrapper srcData = srcEntry.getValue();
                if (srcData == null) {
                    continue;
                }
                DynamicObject srcBasic = srcData.getBasicData();
                if (srcBasic.getDataEntityState().getFromDatabase()) {
                    oldRawBasic.add(srcBasic);
                } else {
                    newRawBasic.add(srcBasic);
                }

                Map<Long, DynamicObject> srcDataCatMap = srcData.getCategoryData();
                for (Map.Entry<Long, DynamicObject> srcDataCatEntry : srcDataCatMap.entrySet()) {
                    DynamicObject srcDataCat = srcDataCatEntry.getValue();
                    if (srcDataCat.getDataEntityState().getFromDatabase()) {
                        if (calUnit.isCurrentCalCat(srcDataCatEntry.getKey())) {
                            oldRaw.add(srcDataCat);
                        }
                    } else {
                        newRaw.add(srcDataCat);
                    }
                }
            }
        }

        String entityNameOfBasicData = appId + "_taxdatabasic";
        String entityNameOfData = appId + "_taxdata";
        String entityNameOfBasicRaw = appId + "_taxrawdatabasic";
        String entityNameOfRawData = appId + "_taxrawdata";

        HRBaseServiceHelper dataBasicHelper = new HRBaseServiceHelper(entityNameOfBasicData);
        HRBaseServiceHelper dataHelper = new HRBaseServiceHelper(entityNameOfData);
        HRBaseServiceHelper dataRawBasicHelper = new HRBaseServiceHelper(entityNameOfBasicRaw);
        HRBaseServiceHelper dataRawHelper = new HRBaseServiceHelper(entityNameOfRawData);

        ORM orm = ORM.create();
        Map<Long, Long> idMapping = new HashMap<>(dataMap.size() * 8);
        // One mapping for all four lists works because temporary ids are unique across them, e.g.
        // raw category 3 and tax category -2 map to different generated ids.
        mappingId(orm, idMapping, newDataBasic);
        mappingId(orm, idMapping, newData);
        mappingId(orm, idMapping, newRawBasic);
        mappingId(orm, idMapping, newRaw);

        // The hook runs once every new record has its final id and before any write.
        extraDataDealBeforeSave(taxCalContext, taskEntity, dataMap);

        if (!oldDataBasic.isEmpty()) {
            dataBasicHelper.save(oldDataBasic.toArray(new DynamicObject[0]));
        }

        if (!newDataBasic.isEmpty()) {
            dataBasicHelper.save(newDataBasic.toArray(new DynamicObject[0]));
        }

        if (!oldData.isEmpty()) {
            dataHelper.save(oldData.toArray(new DynamicObject[0]));
        }

        if (!newData.isEmpty()) {
            for (DynamicObject data : newData) {
                // A category holding its basic as a temporary Long is pointed at the generated id;
                // a held object already carries its new id.
                Object basic = data.get("taxdatabasic");
                if (basic instanceof Long) {
                    Long basicId = BaseDataConverter.convert(basic, Long.class);
                    Long newBasicId = idMapping.get(basicId);
                    if (newBasicId != null) {
                        data.set("taxdatabasic", newBasicId);
                    }
                } else {
                    data.set("taxdatabasic", basic);
                }
            }
            dataHelper.save(newData.toArray(new DynamicObject[0]));
        }

        if (!oldRawBasic.isEmpty()) {
            // Raw basic ids are recorded on the units before writing, using the generated ids.
            rawBasicIdToBatch(oldRawBasic, taxCalContext);
            dataRawBasicHelper.save(oldRawBasic.toArray(new DynamicObject[0]));
        }

        if (!newRawBasic.isEmpty()) {
            rawBasicIdToBatch(newRawBasic, taxCalContext);
            dataRawBasicHelper.save(newRawBasic.toArray(new DynamicObject[0]));
        }

        if (!oldRaw.isEmpty()) {
            for (DynamicObject raw : oldRaw) {
                // Loaded raw categories may be linked to a newly created tax category, so their
                // temporary tax data id is remapped too.
                Object taxDataId = raw.get("taxdata");
                if (taxDataId instanceof Long) {
                    Long newTaxDataId = idMapping.get(taxDataId);
                    if (newTaxDataId != null) {
                        raw.set("taxdata", newTaxDataId);
                    }
                } else {
                    raw.set("taxdata", taxDataId);
                }
            }
            dataRawHelper.save(oldRaw.toArray(new DynamicObject[0]));
            // Loaded raw rows report results only for the file's current push; new rows always
            // report.
            rawDataToBatch(oldRaw, taxCalContext, false);
        }

        if (!newRaw.isEmpty()) {
            for (DynamicObject raw : newRaw) {
                Object taxdataId = raw.get("taxdata");
                if (taxdataId instanceof Long) {
                    Long newTaxDataId = idMapping.get(taxdataId);
                    if (newTaxDataId != null) {
                        raw.set("taxdata", newTaxDataId);
                    }
                } else {
                    raw.set("taxdata", taxdataId);
                }
                Object taxDataBasicId = raw.get("taxdatabasic");
                if (taxDataBasicId instanceof Long) {
                    Long newBasicId = idMapping.get(taxDataBasicId);
                    if (newBasicId != null) {
                        raw.set("taxdatabasic", newBasicId);
                    }
                } else {
                    raw.set("taxdatabasic", taxDataBasicId);
                }
            }
            dataRawHelper.save(newRaw.toArray(new DynamicObject[0]));
            rawDataToBatch(newRaw, taxCalContext, true);
        }
    }

    /**
     * Writes accumulator results and details of the successful units. Per unit the extra params
     * hold category-to-code sums ("AC"), result and detail records ("AC_RESULT", "AC_DETAIL") and
     * roll-back records ("AC_ROLL_RESULT", "AC_ROLL_DETAIL"). Results and details are split into
     * new and loaded with audit fields set; roll-back results are saved and roll-back details
     * deleted. Details of deleted tax data are deleted and their result dates reverted. New
     * results get ids before new details, so details can reference them.
     */
    private void saveAccData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        List<DynamicObject> newAccResults = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldAccResults = new ArrayList<>(dataMap.size());
        List<DynamicObject> newAccDetails = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldAccDetails = new ArrayList<>(dataMap.size());

        Map<DynamicObject, DynamicObject> detailAndResultMap = new HashMap<>(dataMap.size());
        List<Long> delDetailIds = Lists.newArrayListWithExpectedSize(dataMap.size());
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();

        // Entity names are taken from the first result and detail objects seen, so all accumulator
        // records must share those two types.
        String resultCode = null;
        String detailCode = null;
        for (Map.Entry<String, TaxCalUnit> taxDataSrcGroupEntry : dataMap.entrySet()) {
            TaxCalUnit taxCalUnit = taxDataSrcGroupEntry.getValue();
            if (taxCalContext.isBizFail(taxDataSrcGroupEntry.getKey())) {
                continue;
            }

            Map<Long, Map<String, AddSumVO>> cateAddSumVOMap = (Map<Long, Map<String, AddSumVO>>) taxCalUnit.getExtraParam("AC");
            Map<String, DynamicObject> accResultMap = (Map<String, DynamicObject>) taxCalUnit.getExtraParam("AC_RESULT");
            Map<String, DynamicObject> accDetailMap = (Map<String, DynamicObject>) taxCalUnit.getExtraParam("AC_DETAIL");
            Map<String, DynamicObject> rollAccToResultMap = (Map<String, DynamicObject>) taxCalUnit.getExtraParam("AC_ROLL_RESULT");
            Map<String, DynamicObject> rollAccToDetailMap = (Map<String, DynamicObject>) taxCalUnit.getExtraParam("AC_ROLL_DETAIL");
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();

            if (CollectionUtils.isEmpty(cateAddSumVOMap)) {
                continue;
            }

            for (Map.Entry<Long, Map<String, AddSumVO>> cateAddSumVOEntry : cateAddSumVOMap.entrySet()) {
                // A category without tax data in the wrapper has nothing to attach details to and
                // is skipped.
                DynamicObject taxData = taxDataWrapper.getCategory(cateAddSumVOEntry.getKey());
                if (taxData == null) {
                    continue;
                }
                long taxDataId = taxData.getLong("id");
                for (Map.Entry<String, AddSumVO> addSumVOEntry : cateAddSumVOEntry.getValue().entrySet()) {
                    String accUniqueCode = addSumVOEntry.getKey();
                    DynamicObject accResult = accResultMap.get(accUniqueCode);
                    if (accResult == null) {
                        continue;
                    }

                    if (rollAccToResultMap != null) {
                        DynamicObject oldAccResultDyn = rollAccToResultMap.get(accUniqueCode);
                        if (oldAccResultDyn != null) {
                            oldAccResults.add(oldAccResultDyn);
                        }
                    }

                    if (rollAccToDetailMap != null) {
                        DynamicObject delDetailDyn = rollAccToDetailMap.get(accUniqueCode);
                        if (delDetailDyn != null) {
                            delDetailIds.add(delDetailDyn.getLong("id"));
                        }
                    }

                    DynamicObject accDetail = accDetailMap.get(accUniqueCode);

                    if (StringUtils.isEmpty(resultCode)) {
                        resultCode = accResult.getDynamicObjectType().getName();
                    }

                    if (StringUtils.isEmpty(detailCode) && accDetail != null) {
                        detailCode = accDetail.getDynamicObjectType().getName();
                    }

                    if (accResult != null) {
                        distinguishNewOrOld(accResult, newAccResults, oldAccResults, currUserId, date);
                    }

                    if (accDetail == null) {
                        continue;
                    }

                    // Tax data deleted in this run reverts the result's actual dates to the last
                    // ones and drops its detail.
                    if ("E".equals(taxData.getString("status"))) {
                        accResult.set("actualstartdate", accResult.getDate("lastactualstartdate"));
                        accResult.set("actualenddate", accResult.getDate("lastactualenddate"));
                        delDetailIds.add(accDetail.getLong("id"));
                    } else {
                        // Details point at the tax data id, already a generated one because tax
                        // data was saved before this method runs.
                        accDetail.set("taxdataid", taxDataId);
                        if (distinguishNewOrOld(accDetail, newAccDetails, oldAccDetails, currUserId, date)) {
                            // New details remember their result so the link can be set after the
                            // result gets its generated id.
                            detailAndResultMap.put(accDetail, accResult);
                        }
                    }
                }
            }
        }

        ORM orm = ORM.create();

        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper(resultCode);
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(detailCode);

        if (!CollectionUtils.isEmpty(newAccResults)) {
            // Generated ids are assigned in list order before saving, so each new result has a
            // real id when details read it.
            long[] resultIds = orm.genLongIds(resultCode, newAccResults.size());

            for (int i = 0; i < resultIds.length; i++) {
                newAccResults.get(i).set("id", resultIds[i]);
            }
            resultHelper.save(newAccResults.toArray(new DynamicObject[0]));
            LOGGER.info("ajk saveAccData newAccResults size = " + newAccResults.size());
        }

        if (!CollectionUtils.isEmpty(oldAccResults)) {
            resultHelper.save(oldAccResults.toArray(new DynamicObject[0]));
        }

        if (!CollectionUtils.isEmpty(newAccDetails)) {
            long[] detailIds = orm.genLongIds(detailCode, newAccDetails.size());
            LOGGER.info("ajk saveAccData newAccDetails detailIds size = " + detailIds.length);
            for (int i = 0; i < detailIds.length; i++) {
                DynamicObject accDetail = newAccDetails.get(i);
                accDetail.set("id", detailIds[i]);
                // The result's id is read only now, after the results were assigned ids and saved.
                accDetail.set("accresult", detailAndResultMap.get(accDetail).get("id"));
            }
            LOGGER.info("ajk saveAccData newAccDetails size= " + newAccDetails.size());
            detailHelper.save(newAccDetails.toArray(new DynamicObject[0]));
        }

        if (!CollectionUtils.isEmpty(oldAccDetails)) {
            detailHelper.save(oldAccDetails.toArray(new DynamicObject[0]));
        }

        if (!CollectionUtils.isEmpty(delDetailIds)) {
            // The boxed 0L selects remove(Object), dropping one zero id of a detail never saved
            // before the delete.
            delDetailIds.remove(0L);
            detailHelper.delete(delDetailIds.toArray());
        }
    }

    /**
     * Gives every record in the list a generated id for the first record's entity type and records
     * old to new in idMapping. Example: ids 2 and 3 with generated a and b give {2→a, 3→b}. All
     * records must be of the same entity type.
     */
    private void mappingId(ORM orm, Map<Long, Long> idMapping, List<DynamicObject> data) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        long[] ids = orm.genLongIds(data.get(0).getDataEntityType().getName(), data.size());
        for (int i = 0; i < ids.length; i++) {
            long oldId = data.get(i).getLong("id");
            idMapping.put(oldId, ids[i]);
            data.get(i).set("id", ids[i]);
        }
    }

    /**
     * Adds, for each raw category, its from-tax item results to its unit's source data under
     * "itemsRes", so callers receive computed values. Without force, only rows whose basic key
     * equals the current key of their file are reported, which leaves older pushes out. Each
     * result map holds the category id, item id and calculated value.
     */
    protected void rawDataToBatch(List<DynamicObject> rawDataList, TaxCalContext taxCalContext, boolean force) {
        for (DynamicObject object : rawDataList) {
            String rawDataKey = object.getString("taxdatabasic.rawdatakey");
            if (!force) {
                Object taxfile = object.get("taxfile");
                Long taxFileId;
                // The reference may be a loaded object or a bare id value, and both are resolved
                // to a Long.
                if (taxfile instanceof DynamicObject) {
                    taxFileId = ((DynamicObject) taxfile).getLong("id");
                } else {
                    taxFileId = BaseDataConverter.convert(taxfile, Long.class);
                }
                String dataKey = taxCalContext.getDataKey(taxFileId);
                if (!ObjectUtils.nullSafeEquals(dataKey, rawDataKey)) {
                    continue;
                }
            }
            TaxCalUnit calUnit = taxCalContext.bizDataOf(rawDataKey);
            if (calUnit == null) {
                continue;
            }
            Object cat = object.get("taxcategory");
            Long catId;
            if (cat instanceof DynamicObject) {
                catId = ((DynamicObject) cat).getLong("id");
            } else {
                catId = BaseDataConverter.convert(cat, Long.class);
            }
            Map<String, Object> data = calUnit.getSrcData();
            // The source data map and the result list are created on first use, so repeated calls
            // add to the same list.
            if (data == null) {
                data = Maps.newHashMapWithExpectedSize(8);
                calUnit.setSrcData(data);
            }

            List<Map<String, Object>> items = (List) data.get("itemsRes");
            if (items == null) {
                items = new ArrayList<>(10);
                data.put("itemsRes", items);
            }

            DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                if (CalTaxTypeEnum.fromTaxByCode(entry.getString("datadirect"))) {
                    Map<String, Object> item = new HashMap<>(16);
                    item.put("taxCategory", catId);
                    Object taxItem = entry.get("taxitem");
                    Long itemId;
                    if (taxItem instanceof DynamicObject) {
                        itemId = ((DynamicObject) taxItem).getLong("id");
                    } else {
                        itemId = BaseDataConverter.convert(taxItem, Long.class);
                    }
                    item.put("taxItem", itemId);
                    item.put("itemValue", entry.get("calvalue"));
                    items.add(item);
                }
            }
        }
    }

    /**
     * Stores each raw basic's saved id on its unit under "rawBasicId"; keys without a unit are
     * skipped.
     */
    private void rawBasicIdToBatch(List<DynamicObject> rawDataBasic, TaxCalContext dataBatch) {
        for (DynamicObject rawBasic : rawDataBasic) {
            String rawDataKey = rawBasic.getString("rawdatakey");
            TaxCalUnit data = dataBatch.bizDataOf(rawDataKey);
            if (data == null) {
                continue;
            }
            data.setExtraParam("rawBasicId", rawBasic.getLong("id"));
        }
    }

    /**
     * Records with id 0 are new: they get creator and create time and go to the first list; others
     * go to the second. Modifier and modify time are set on both, and the return value tells the
     * caller which list received the record.
     */
    private boolean distinguishNewOrOld(DynamicObject accObject, List<DynamicObject> newAccObjects, List<DynamicObject> oldAccObjects, long currUserId, Date date) {
        boolean isNew = false;
        if (accObject.getLong("id") == 0L) {
            accObject.set("creator", currUserId);
            accObject.set("createtime", date);
            newAccObjects.add(accObject);
            isNew = true;
        } else {
            oldAccObjects.add(accObject);
        }
        accObject.set("modifier", currUserId);
        accObject.set("modifytime", date);
        return isNew;
    }

    /**
     * Fills a newly created tax category from the task and the tax basic; employment comes from
     * the raw category while the position relation comes from the basic record itself.
     */
    protected void packageTaxData(TaxCalContext taxCalContext, DynamicObject dataCategory, DynamicObject srcCategory, TaxTaskEntity taskEntity, TaxDataWrapper taxDataWrapper,
        Map<String, Object> taxFile) {
        DynamicObject basicData = taxDataWrapper.getBasicData();
        dataCategory.set("yearmonth", taskEntity.yearMonth());
        dataCategory.set("taxtask", taskEntity.getId());
        dataCategory.set("taxdatabasic", basicData);
        dataCategory.set("taxfile", taxDataWrapper.getBasicProp("taxfile"));
        dataCategory.set("employeevid", taxDataWrapper.getBasicProp("employeevid"));
        dataCategory.set("taxunit", taxDataWrapper.getBasicProp("taxunit"));
        dataCategory.set("org", taxDataWrapper.getBasicProp("org"));

        dataCategory.set("taxCategory", srcCategory.get("taxCategory"));
        dataCategory.set("empposorgrel", basicData.get("empposorgrel"));
        dataCategory.set("employment", srcCategory.get("employment"));
    }

    /**
     * Fails the unit as already reported when any of its tax categories carries a positive report
     * record; one such category is enough and checking stops there.
     */
    private void doValidateDataInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, TaxCalUnit taxCalUnit) {
        TaxDataWrapper taxData = taxCalUnit.getTaxData();
        if (taxData == null) {
            return;
        }

        // reported
        Map<Long, DynamicObject> categoryData = taxData.getCategoryData();
        if (categoryData == null) {
            return;
        }

        for (Map.Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
            DynamicObject value = entry.getValue();
            if (TaxTaskGuideOpEnum.isYes(value.getString("reportoprecord.result"))) {
                taxCalContext.doBizFailByDataKey(taxCalUnit.getSrcDataKey(), CalFailTypeEnum.DATA_REPORTED,
                    ResManager.loadKDString("个税数据已申报，不可再次计算。", "BaseTaxCalAppServiceImpl_6", "sit-sitcs-business"));
                return;
            }
        }
    }

    /**
     * Checks the file behind a unit and stores the statuses it finds as extra params ("taxstatus",
     * "isNeedDeclare", "bizStatus", "declareStatus", "prepareStatus") for later steps. A file not
     * taking part in tax fails at once. An undeclared file fails when the task needs declaration,
     * otherwise it is recorded as calculated but undeclared and checking goes on. A declared file
     * fails when its version differs from the last declared one. For local calculation,
     * preparation status is then checked the same way, failing or warning by the declare
     * requirement.
     */
    protected void doValidateFileInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, TaxCalUnit taxCalUnit,
        DynamicObject declareRecord) {
        if (taxCalContext.isCancelOp()) {
            return;
        }

        String taxStatus = BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("taxfile.taxstatus"));
        taxCalUnit.setExtraParam("taxstatus", taxStatus);
        boolean needDeclare = taskEntity.isNeedDeclare();
        taxCalUnit.setExtraParam("isNeedDeclare", needDeclare);
        String bizStatus = BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("bizstatus"));
        taxCalUnit.setExtraParam("bizStatus", bizStatus);

        String srcDataKey = taxCalUnit.getSrcDataKey();

        if (!YesOrNoEnum.isYes(taxStatus)) {
            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.FILE_QUIT_TAX,
                ResManager.loadKDString("该个税档案已停止算税。", "BaseTaxCalAppServiceImpl_0", "sit-sitcs-business"));
            return;
        }

        // The declare status comes from the tax basic, i.e. the file version used for this
        // calculation.
        if (!YesOrNoEnum.isYes(BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("declarestatus")))) {
            // fail case
            taxCalUnit.setExtraParam("declareStatus", "0");
            if (needDeclare) {
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.PERSON_NOT_SUBMIT, ResManager.loadKDString("人员未报送，不能参与计算。", "BaseTaxCalAppServiceImpl_3", "sit-sitcs-business"));
                return;
            } else {
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.FILE_NOT_DECLARE, ResManager.loadKDString("已计算成功，但人员未报送。", "BaseTaxCalAppServiceImpl_4",
                    "sit-sitcs-business"));
            }
        } else {
            taxCalUnit.setExtraParam("declareStatus", "1");
            // declareRecord is the basic of the file's latest declared record, from
            // findLatestDeclareRecords.
            if (!fileVersionIsLatestDeclare(taxCalUnit.getTaxData().getBasicData(), declareRecord)) {
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.FILE_NOT_LATEST_DECLARED,
                    ResManager.loadKDString("计算使用的个税档案版本不是最近导出报送表并标记的版本，请在个税任务{0}{1}中再做一次个税人员导出报送表并标记。",
                        "BaseTaxCalAppServiceImpl_8", "sit-sitcs-business", taskEntity.getNumber(), taskEntity.getNameLocalString()));
                return;
            }
        }

        if (taskEntity.isLocalCal()) {
            if (!YesOrNoEnum.isYes(BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("preparestatus")))) {
                // Units whose preparation never applies are treated as prepared, so only units
                // needing preparation can fail here.
                if (needPrePareData(taxCalUnit)) {
                    taxCalUnit.setExtraParam("prepareStatus", "0");
                    // prepare fail or unfinished
                    if (needDeclare) {
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.PREPARE_DATA_NOT_READY_FAIL, ResManager.loadKDString("算税数据未准备完成，不能参与计算。",
                            "BaseTaxCalAppServiceImpl_1", "sit-sitcs-business"));
                    } else {
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.PREPARE_DATA_NOT_READY_WARN, ResManager.loadKDString("已计算成功，但算税数据未准备完成。",
                            "BaseTaxCalAppServiceImpl_2", "sit-sitcs-business"));
                    }
                } else {
                    // no preparation needed
                    taxCalUnit.setExtraParam("prepareStatus", "1");
                }
            } else {
                taxCalUnit.setExtraParam("prepareStatus", "1");
            }
        }
    }

    /**
     * Preparation is needed only when the employment's taxpayer type id equals the fixed id;
     * nullSafeEquals returns false when the path yields null. Subclasses may override this rule.
     */
    protected boolean needPrePareData(TaxCalUnit taxCalUnit) {
        return ObjectUtils.nullSafeEquals(taxCalUnit.getTaxData().getBasicData().get("employment.taxpayertype.id"), 1038305410060130304L);
    }

    /**
     * A file version counts as the declared one when no declare record exists, when its change
     * type is "0", when it is the declared basic itself, or when all eight references (file,
     * contact, employment, overseas person, special info, bank card, investor, percre) match those
     * of the declared basic.
     */
    private boolean fileVersionIsLatestDeclare(DynamicObject dataBasic, DynamicObject declareRecord) {
        if (declareRecord == null) {
            return true;
        }

        if ("0".equals(dataBasic.get("changetype"))) {
            return true;
        }

        if (dataBasic.getLong("id") == declareRecord.getLong("id")) {
            return true;
        }

        return (
            dataBasic.getLong("taxfile.id") == declareRecord.getLong("taxfile.id") &&
                dataBasic.getLong("taxcontact.id") == declareRecord.getLong("taxcontact.id") &&
                dataBasic.getLong("employment.id") == declareRecord.getLong("employment.id") &&
                dataBasic.getLong("overseasperson.id") == declareRecord.getLong("overseasperson.id") &&
                dataBasic.getLong("specialinfo.id") == declareRecord.getLong("specialinfo.id") &&
                dataBasic.getLong("bankcard.id") == declareRecord.getLong("bankcard.id") &&
                dataBasic.getLong("investor.id") == declareRecord.getLong("investor.id") &&
                dataBasic.getLong("percre.id") == declareRecord.getLong("percre.id")
        );
    }

    /**
     * Asks the app's TaxDataBasicApiService to create tax-data basics for the given files in the
     * task's period; the caller uses only the id and file of each returned record.
     */
    protected List<DynamicObject> generateTaxDataBasics(TaxTaskEntity taskEntity, Set<Long> taxFileIds) {
        return (List<DynamicObject>) SITMServiceUtils
            .invokeSITService(appId, "TaxDataBasicApiService", "createNewTaxDataBasic", new Object[]{taskEntity, taxFileIds});
    }

    /**
     * Asks the app's TaxDataBasicApiService to confirm the given basics for the task;
     * confirmFileVersion ignores the returned list and reloads the basics itself.
     */
    protected List<DynamicObject> doConfirmFileVersion(TaxTaskEntity taskEntity, List<DynamicObject> unLockDataBasics) {
        return (List<DynamicObject>) SITMServiceUtils
            .invokeSITService(appId, "TaxDataBasicApiService", "updateAssignTaxDataBasicDys", new Object[]{taskEntity, unLockDataBasics});
    }

    /**
     * Empty hook for subclasses, called after generated ids are assigned and before the first
     * write.
     */
    protected void extraDataDealBeforeSave(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {

    }

    /**
     * A basic is unlocked only if no calculation references it (srcrefnum empty or "0") and it is
     * not both change type "0" and declare status "0". Example: srcrefnum "0", changetype "0",
     * declarestatus "1" is unlocked; srcrefnum "2" is locked whatever the rest.
     */
    protected boolean isFileVersionUnlock(DynamicObject taxDataBasic) {
        String srcRefNum = taxDataBasic.getString("srcrefnum");
        boolean calUnLock = StringUtils.isEmpty(srcRefNum) || "0".equals(srcRefNum);
        String changeType = taxDataBasic.getString("changetype");
        String declareStatus = taxDataBasic.getString("declarestatus");
        boolean declareUnLock = StringUtils.isEmpty(changeType) || !"0".equals(changeType) || StringUtils.isEmpty(declareStatus) || !"0".equals(declareStatus);
        return calUnLock && declareUnLock;
    }

    /**
     * Converts pushed amounts into the task currency using the rate for the given currency from
     * the task's rate map. Every item first keeps its raw value as "originalValue"; amount items
     * replace it with the rounded value, and only submitted amounts (SUBMIT direction) have
     * "itemValue" converted and rounded to the item's precision. Items not on the task keep the
     * raw original and are not converted.
     */
    protected void convertExchangeRate(Map<String, Object> value, TaxTaskEntity taskEntity, Long currency) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) value.get("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        Map<Long, TaxItemEntity> taxItemMap = taskEntity.getTaxItemMap();
        Map<Long, ExchangeRateInfo> exchangeRateInfoMap = taskEntity.getExchangeRateInfoMap();
        ExchangeRateInfo exchangeRateInfo = exchangeRateInfoMap.get(currency);
        BigDecimal exchangeRate = exchangeRateInfo.getExchangeRate();
        Boolean quoteType = exchangeRateInfo.getQuoteType();

        for (Map<String, Object> item : items) {
            Long taxItemId = BaseDataConverter.convert(item.get("taxItemId"), Long.class);
            String dataDirect = BaseDataConverter.toString(item.get("dataDirect"));

            item.put("originalValue", item.get("itemValue"));
            TaxItemEntity taxItemEntity = taxItemMap.get(taxItemId);
            if (taxItemEntity == null) {
                continue;
            }

            SitDataTypeEnum dataTypeEnum = SitDataTypeEnum.getEnumById(taxItemEntity.getDatatypeId());
            if (SitDataTypeEnum.AMOUNT == dataTypeEnum) {
                String dataRound = DataRoundEnum.nameById(taxItemEntity.getDataRoundId());
                BigDecimal itemValue = BaseDataConverter.convert(item.get("itemValue"), BigDecimal.class);
                item.put("originalValue", BaseDataRoundHandler.handle(itemValue, dataRound, taxItemEntity.getDataPrecisionScale()));
                if (CalTaxTypeEnum.SUBMIT.getCode().equals(dataDirect)) {
                    BigDecimal resultAmount;
                    // The rate's quote type decides the direction: true divides by the rate, false
                    // multiplies, e.g. 100 at rate 0.5 becomes 50 at the item's scale. The quotient
                    // keeps 34 digits, so, as the product, it is rounded once, by the item's rounding.
                    if (quoteType) {
                        resultAmount = itemValue.divide(exchangeRate, MathContext.DECIMAL128);
                    } else {
                        resultAmount = itemValue.multiply(exchangeRate);
                    }
                    item.put("itemValue", BaseDataRoundHandler.handle(resultAmount, dataRound, taxItemEntity.getDataPrecisionScale()));
                }
            }
        }
    }

    /**
     * Stamps a raw basic as live ("C") with the operation's source type, operate key, batch, pay
     * date, country, raw task, currency, period and task. Any "#extra#" source data gets the
     * context's extra params merged in and is stored as JSON in "description". File, unit and org
     * come from the tax basic when the unit has one, otherwise from the unit's own ids.
     */
    protected DynamicObject packageTaxRawDataBasic(DynamicObject taxRawDataBasic, TaxCalUnit calUnit, TaxCalContext taxCalContext, TaxTaskEntity taskEntity) {
        taxRawDataBasic.set("status", "C");
        taxRawDataBasic.set("rawtype", taxCalContext.getSrcType());
        taxRawDataBasic.set("operatekey", taxCalContext.getOperateKey());
        taxRawDataBasic.set("databatch", taxCalContext.dataBatchKey());
        taxRawDataBasic.set("paydate", taxCalContext.getPayDate());
        taxRawDataBasic.set("country", taxCalContext.getCountry());
        taxRawDataBasic.set("rawcaltask", taxCalContext.getRawTaskId());
        taxRawDataBasic.set("currency", taxCalContext.getCurrency().getId());
        Object extra = calUnit.getSrcData("#extra#");
        if (extra != null) {
            if (extra instanceof Map && taxCalContext.getExtraParams() != null) {
                ((Map) extra).putAll(taxCalContext.getExtraParams());
            }
            taxRawDataBasic.set("description", SerializationUtils.toJsonString(extra));
        }
        int yearMonth = taskEntity.yearMonth();
        taxRawDataBasic.set("yearmonth", yearMonth);
        taxRawDataBasic.set("taxtask", taskEntity.getId());
        TaxDataWrapper taxData = calUnit.getTaxData();
        if (taxData == null) {
            taxRawDataBasic.set("taxfile", calUnit.getTaxFileId());
            taxRawDataBasic.set("taxunit", calUnit.getTaxUnitId());
            taxRawDataBasic.set("org", calUnit.getTaxOrgId());
        } else {
            taxRawDataBasic.set("taxfile", taxData.getBasicProp("taxfile"));
            taxRawDataBasic.set("taxunit", taxData.getBasicProp("taxunit"));
            taxRawDataBasic.set("org", taxData.getBasicProp("org"));
        }
        return taxRawDataBasic;
    }

    /**
     * Stamps a raw category as live with the task's period and task, then lets
     * extraValidateRawData veto it; on veto it returns false and the caller skips the unit.
     * References come from the tax basic when present, otherwise only file and tax unit from the
     * unit.
     */
    protected boolean packageTaxRawData(DynamicObject taxRawData, TaxCalUnit calUnit, TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Long taxCategoryId) {
        taxRawData.set("status", "C");
        taxRawData.set("yearmonth", taskEntity.yearMonth());
        taxRawData.set("taxtask", taskEntity.getId());

        if (!extraValidateRawData(taxRawData, calUnit, taxCalContext, taskEntity, taxCategoryId)) {
            return false;
        }

        TaxDataWrapper taxData = calUnit.getTaxData();
        if (taxData == null) {
            taxRawData.set("taxfile", calUnit.getTaxFileId());
            taxRawData.set("taxunit", calUnit.getTaxUnitId());
        } else {
            taxRawData.set("taxfile", taxData.getBasicProp("taxfile"));
            taxRawData.set("employeevid", taxData.getBasicProp("employeevid"));
            taxRawData.set("taxunit", taxData.getBasicProp("taxunit.id"));
            taxRawData.set("employment", taxData.getBasicProp("employment"));
            taxRawData.set("empposorgrel", taxData.getBasicProp("empposorgrel"));
        }

        return true;
    }

    /**
     * Default accepts every raw category; subclasses override to reject one and stop its unit.
     */
    protected boolean extraValidateRawData(DynamicObject taxRawData, TaxCalUnit calUnit, TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Long taxCategoryId) {
        return true;
    }

    /**
     * Fills a raw item row from one pushed item. Decimal values are rounded to the item's scale
     * and round mode first. A from-tax item without an original value is left with only its period
     * and direction, since it was not supplied by the source; otherwise calculated and item values
     * are set to the same rounded value, e.g. 10.005 at scale 2, alongside the original value.
     */
    private void packageTaxRawDataEntry(DynamicObject itemObj, DynamicObject category, Map<String, Object> value, TaxItemEntity taxItem) {
        itemObj.set("entryyearmonth", category.get("yearmonth"));
        Object itemValue = value.get("itemValue");
        if (SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
            String dataRound = DataRoundEnum.nameById(taxItem.getDataRoundId());
            int scale = taxItem.getDataPrecisionScale();
            itemValue = BaseDataRoundHandler.handle(BaseDataConverter.convert(itemValue, BigDecimal.class), dataRound, scale);
        }
        String dataDirect = BaseDataConverter.toString(value.get("dataDirect"));
        itemObj.set("datadirect", dataDirect);
        Object originalValue = value.get("originalValue");
        if (CalTaxTypeEnum.fromTaxByCode(dataDirect) && ObjectUtils.isEmpty(originalValue)) {
            // irrelevant tax item
            return;
        }
        itemObj.set("calvalue", itemValue);
        itemObj.set("itemvalue", itemValue);
        itemObj.set("originalvalue", originalValue);
    }

    /**
     * Resets the records of a failed local-calc unit. Raw categories not locked go back to NEW,
     * are marked "E" and get every op record set to its rollback value; tax categories not locked
     * go back to NEW. A basic is abandoned only when none of its categories is locked, e.g. one
     * locked of two keeps the basic. With no categories at all, the basic is abandoned.
     */
    protected void markSrcStatusWhenFail(DynamicObject basicData, DynamicObject rawBasicData, Map<Long, DynamicObject> srcCat, Map<Long, DynamicObject> dataCat) {
        boolean abandon = true;
        for (Map.Entry<Long, DynamicObject> entry : srcCat.entrySet()) {
            DynamicObject data = entry.getValue();
            if (YesOrNoEnum.isYes(data.getString("lockoprecord.result"))) {
                abandon = false;
                continue;
            }
            data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
            data.set("status", "E");

            data.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId());
            data.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId());
            data.set("exportoprecord", TaxDataOpEnum.EXPORT_ROLLBACK.getId());
            data.set("lockoprecord", TaxDataOpEnum.LOCK_ROLLBACK.getId());
            data.set("importoprecord", TaxDataOpEnum.IMPORT_ROLLBACK.getId());
            data.set("reportoprecord", TaxDataOpEnum.REPORT_ROLLBACK.getId());
            data.set("endoprecord", TaxDataOpEnum.END_ROLLBACK.getId());
        }

        if (abandon) {
            rawBasicData.set("calstatus", "0");
            rawBasicData.set("status", "E");
        }

        // data
        abandon = true;
        for (Map.Entry<Long, DynamicObject> entry : dataCat.entrySet()) {
            DynamicObject data = entry.getValue();
            if (YesOrNoEnum.isYes(data.getString("lockoprecord.result"))) {
                abandon = false;
                continue;
            }
            data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
        }
        if (abandon) {
            basicData.set("calstatus", "0");
        }
    }

    /**
     * Sets the status of each live category after a successful run. On cancel, tax categories take
     * their status back from the file's remaining effective raw data; raw categories become DO_DEL
     * and "E" when local or neither referred nor already TO_DEL, and otherwise TO_DEL, which keeps
     * their basic. On calculation, local data becomes REFER with the run's op ids and remote data
     * returns to NEW. The export, lock, import, report, end and confirm records are then reset for
     * every category except those that took the cancel tax-data path.
     */
    private void initSuccessStatus(TaxCalContext taxCalContext, TaxDataWrapper dataWrapper, Map<Long, DynamicObject> dataCat, TaxTaskEntity taskEntity, boolean isRawData) {
        boolean needAbandonSrc = true;
        for (Map.Entry<Long, DynamicObject> entry : dataCat.entrySet()) {
            DynamicObject data = entry.getValue();
            if ("E".equals(data.getString("status"))) {
                continue;
            }
            if (taxCalContext.isCancelOp()) {
                if (!isRawData) {
                    // The unit is found by the category's file, and its effective raw data for
                    // this category decides the rolled-back status.
                    TaxCalUnit calUnit = taxCalContext.calUnitOfIFiled(data.getLong("taxfile.boid"));
                    List<DynamicObject> rawDataList = calUnit.getEffectRawData(entry.getKey());
                    TaxDataBizStatusEnum.rollbackStatusFromRawData(data, rawDataList);
                    continue;
                } else {
                    if (taskEntity.isLocalCal() || !(YesOrNoEnum.isYes(data.getString("refoprecord.result")) || TaxDataBizStatusEnum.TO_DEL.getCode().equals(data.getString("bizstatus")))) {
                        data.set("bizstatus", TaxDataBizStatusEnum.DO_DEL.getCode());
                        data.set("status", "E");
                        data.set("refoprecord", taxCalContext.getFixParam("referOpId"));
                        data.set("feedbackoprecord", taxCalContext.getFixParam("feedbackOpId"));
                    } else {
                        needAbandonSrc = false;
                        data.set("bizstatus", TaxDataBizStatusEnum.TO_DEL.getCode());
                        data.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId());
                        data.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId());
                    }

                }
            } else {
                needAbandonSrc = false;
                if (taskEntity.isLocalCal()) {
                    data.set("bizstatus", TaxDataBizStatusEnum.REFER.getCode());
                    data.set("refoprecord", taxCalContext.getFixParam("referOpId"));
                    data.set("feedbackoprecord", taxCalContext.getFixParam("feedbackOpId"));
                } else {
                    data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());

                    data.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId());
                    data.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId());
                }
            }

            if (isRawData) {
                // Checked after each category, so the raw basic is marked "E" while every category
                // handled so far has been abandoned.
                if (needAbandonSrc) {
                    dataWrapper.setBasicProp("status", "E");
                }
            }
            data.set("exportoprecord", TaxDataOpEnum.EXPORT_ROLLBACK.getId());
            data.set("lockoprecord", TaxDataOpEnum.LOCK_ROLLBACK.getId());
            data.set("importoprecord", TaxDataOpEnum.IMPORT_ROLLBACK.getId());
            data.set("reportoprecord", TaxDataOpEnum.REPORT_ROLLBACK.getId());
            data.set("endoprecord", TaxDataOpEnum.END_ROLLBACK.getId());
            data.set("confirmoprecord", TaxDataOpEnum.CONFIRM_ROLLBACK.getId());
        }
    }
}
