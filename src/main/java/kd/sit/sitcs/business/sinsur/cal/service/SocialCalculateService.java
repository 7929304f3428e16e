/*
 * Runs the social insurance calculation for one batch of insured files and then hands the results
 * to an asynchronous save. prepareData reads the scope configuration from the app cache and loads
 * each file's personal base rows that are in effect on the period end day. It fills two per-file
 * maps: the welfare types the file is insured for, and the base value of each insurance item.
 * dealData checks every file against its insured standard and parameter configuration, runs a rule
 * or fetch strategy per configured item, then blocks welfare types already calculated for the same
 * payer and period under a distributed lock. returnData or exceptionResultDeal then publishes the
 * collected details for saving.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sdk.sit.sitbp.common.StdInsuranceItemDTO;
import kd.sit.sitbp.business.hrperson.HrPersonInfoHelper;
import kd.sit.sitbp.business.insurance.helper.InsuranceItemHelper;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardTableDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailResultDTO;
import kd.sit.sitbp.common.util.SITDateTimeUtils;
import kd.sit.sitcs.business.mq.BatchSocialCalDataSavePublisher;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.business.sinsur.cal.strategy.BaseCalStrategy;
import kd.sit.sitcs.business.sinsur.cal.strategy.CalStrategyContext;
import kd.sit.sitcs.business.sinsur.cal.strategy.FetchCalStrategy;
import kd.sit.sitcs.business.sinsur.cal.strategy.RuleCalStrategy;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 社保计算服务
 **/
public class SocialCalculateService extends BaseCalService {
    private static final Log log = LogFactory.getLog(SocialCalculateService.class);
    /**
     * Lock name pattern; MessageFormat fills the first slot with the insured period id and the
     * second with the welfare payer id, so one lock covers one payer within one period.
     */
    private static final String LOCK_KEY = "calperson_lock_{0}_{1}";
    /**
     * Map from file boId to the detail being calculated, taken from the result package in
     * prepareData; dealData skips files that have no entry here.
     */
    private Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap;
    /** 档案id - 基础表中有生效的福利类型ID **/
    private Map<Long, Set<Long>> insuredFileAndInsurTypeInBaseMap = new HashMap<>(16);
    /** 档案id - (险种id - 个人基础表中的险种值) **/
    private Map<Long, Map<Long, String>> insuredFileInsuranceItemValueMap = new HashMap<>(16);
    /** 计算结果 **/
    private List<SocialDetailDTO> socialDetailList;
    /** 作用范围配置信息 **/
    private PreCalCfgDTO preCalCfgDTO;
    /** 批次数据量, 用于传给保存逻辑 **/
    private int batchNum;
    /** 社保期间 **/
    private DynamicObject insuredPeriodDy;
    /** 档案版本id - (险种id - 社保标准表险种信息), 从外层传入 **/
    private Map<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMap;

    /**
     * Data sources in this set are calculated by RuleCalStrategy using recovery values; every
     * other data source goes to FetchCalStrategy, which reads the personal base values.
     */
    private static final Set<String> DATA_SOURCE_CAL_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("C", "R")));

    /**
     * A null item map is replaced by an empty map, so dealData can call get on it without a null
     * check.
     */
    SocialCalculateService(DataPackage dataPackage, ResultPackage resultPackage,
                                  Set<Long> welfareTypeIdSet, DynamicObject insuredPeriodDy,
                                  Map<Long, Map<Long, StdInsuranceItemDTO>> sinsurFileAndInsuranceItemMap) {
        super(dataPackage, resultPackage, welfareTypeIdSet);
        this.insuredPeriodDy = insuredPeriodDy;
        this.sinsurFileAndInsuranceItemMap = sinsurFileAndInsuranceItemMap;
        // sinsurFileAndInsuranceItemMap为null时给它赋值一个空Map
        if (this.sinsurFileAndInsuranceItemMap == null) {
            this.sinsurFileAndInsuranceItemMap = new HashMap<>(0);
        }
    }

    @Override
    public void prepareData() {
        DataPackage dataPackage = getDataPackage();
        // The cache is keyed by the record id; if it is absent, the method returns at once and
        // every field it would set keeps its previous value.
        IAppCache appCache = AppCache.get(dataPackage.getRecordId());
        if (appCache == null) {
            return;
        }
        // The scope configuration is stored as a Base64-serialized object under the task id as its
        // key, and is deserialized back to PreCalCfgDTO here.
        this.preCalCfgDTO = (PreCalCfgDTO) SerializationUtils.deSerializeFromBase64(
                appCache.get(String.valueOf(dataPackage.getTaskId()), String.class));
        Map<Long, CalSocialDetailDTO> insuredFileBoIdVersionMap = dataPackage.getInsuredFileBoIdVersionMap();
        ResultPackage resultPackage = getResultPackage();
        insuredFileSocialDetailCalMap = resultPackage.getInsuredFileSocialDetailCalMap();
        // Detail results are appended to the result package's fail list itself, so the list that
        // is returned holds both the files that failed in preparation and every file calculated
        // later.
        socialDetailList = resultPackage.getSocialDetailFailList();
        // batchNum counts every file in the package, including those that already failed, and is
        // sent with the save message.
        batchNum = insuredFileBoIdVersionMap.size();
        List<Long> failFileIdList = resultPackage.getSocialDetailFailList().stream()
                .map(SocialDetailDTO::getSinsurfileId).collect(Collectors.toList());
        Set<Long> fileBoIdSet = new HashSet<>(insuredFileBoIdVersionMap.size());
        // 该业务数据模型档案ID就是档案boId
        fileBoIdSet.addAll(insuredFileBoIdVersionMap.keySet());
        // 准备阶段即失败的档案不处理
        failFileIdList.forEach(fileBoIdSet::remove);
        // If every file already failed in preparation, no base data is queried and both per-file
        // maps stay empty, so dealData's loop does no work.
        if (CollectionUtils.isEmpty(fileBoIdSet)) {
            return;
        }
        // Fills insuredFileAndInsurTypeInBaseMap and insuredFileInsuranceItemValueMap, and moves
        // files that have no base row onto the fail list.
        getInsuredFileInsuredBaseNeedInsured(fileBoIdSet, dataPackage.getPeriodEndDate());
    }

    /**
     * 计算社保明细
     */
    @Override
    public void dealData() {
        log.info("SIT_HCSI_SINSURTASK SocialCalculateService.dealData start");
        // Collects, per file, the welfare types whose calculation fully succeeded;
        // filterOverlapFile uses it to detect types already calculated and to write lock rows.
        Map<Long, Set<Long>> fileToInsurTypeIdSetMap = new HashMap<>(insuredFileAndInsurTypeInBaseMap.size());
        // 查恢复值
        Map<Long, Map<Long, BigDecimal>> recoverValueMap = getRecoverValueMap();
        // 社保险种信息
        Map<Long, InsuredStandard> insuranceItemInfo = InsuranceItemHelper.getInsuranceItemInfo(Optional.empty());
        // 社保标准表版本id - 社保标准表信息
        Map<Long, InsuredStandardDTO> siStdVIdInfoMap = preCalCfgDTO.getInsuredStandardMap().values().stream()
                .collect(Collectors.toMap(InsuredStandardDTO::getVid, insuredStandard -> insuredStandard, (oldVal, newVal) -> oldVal));
        // 社保参数配置
        Map<Long, InsuredParamConfigDTO> insuredParamConfigMap = preCalCfgDTO.getInsuredParamConfigMap();
        // Only files that have at least one base row effective on the period end day reach this
        // loop; files with no row were already failed in preparation.
        for (Map.Entry<Long, Set<Long>> entry : insuredFileAndInsurTypeInBaseMap.entrySet()) {
            Long insuredFileId = entry.getKey();
            Set<Long> insurTypeIdSetInBase = entry.getValue();
            // 获取到此条档案对应的社保明细
            SocialDetailDTO detailDTO = insuredFileSocialDetailCalMap.get(insuredFileId);
            if (detailDTO == null) {
                continue;
            }
            // Standards are matched by version id; if the file's standard version is not in the
            // configuration, the file is skipped and never added to socialDetailList.
            InsuredStandardDTO insuredStandard = siStdVIdInfoMap.get(detailDTO.getSinsurstdvId());
            if (insuredStandard == null) {
                continue;
            }
            Map<Long, InsuredStandardTableDTO> insuredStandardTableMap = insuredStandard.getInsuredStandardTableMap();
            // 判断标准中是否包含基础数据表中的福利类型
            if (Collections.disjoint(insuredStandardTableMap.keySet(), insurTypeIdSetInBase)) {
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.STD_DOES_NOT_CONTAIN_SPECIFIED_INSUR_TYPE);
                socialDetailList.add(detailDTO);
                continue;
            }
            // 社保标准表中险种信息
            Map<Long, StdInsuranceItemDTO> insuranceItemDTOInStd = sinsurFileAndInsuranceItemMap.get(detailDTO.getSinsurfilevId());
            // 获取计算结果
            List<SocialDetailResultDTO> resultList = new ArrayList<>(10);
            // 判断标准中是否包含可用的福利类型
            boolean hasEffectiveItem = false;
            // Only types whose every configured item calculated without error are added, so a type
            // that fails partway leaves the set unchanged.
            Set<Long> effectiveInsurTypeIdSet = new HashSet<>(insurTypeIdSetInBase.size());
            for (Long insurTypeId : insurTypeIdSetInBase) {
                // 个人基础表中险种值填写情况
                Map<Long, String> insuranceItemValueMap = insuredFileInsuranceItemValueMap.get(insuredFileId);
                // The value map is per file, not per type, so this check gives the same answer on
                // every pass; when it is null, no type is calculated and the file later fails as
                // welfare type not enabled.
                if (insuranceItemValueMap == null) {
                    continue;
                }
                // Set as soon as the file has base values, even if the standard lacks this type
                // and the loop continues.
                hasEffectiveItem = true;
                // 取得当前险种的社保标准
                InsuredStandardTableDTO insuredStandardTable = insuredStandardTableMap.get(insurTypeId);
                // A type that is in the base data but not in the standard is skipped without
                // error; the disjoint check above guarantees at least one type matches.
                if (insuredStandardTable == null) {
                    continue;
                }
                InsuredParamConfigDTO insuredParamConfig = insuredParamConfigMap.get(insurTypeId);
                // A type with no enabled parameter configuration fails the whole file, and results
                // already collected for earlier types are dropped.
                if (insuredParamConfig == null || CollectionUtils.isEmpty(insuredParamConfig.getParamConfigResultMap())) {
                    CalHelper.setCalFail(detailDTO,
                            SocialCalErrorEnum.CONFIG_NOT_ENABLE, insuredStandardTable.getInsuredTypeName());
                    resultList.clear();
                    break;
                }
                LinkedHashMap<Long, InsuredParamConfigResultDTO> paramConfigResultMap =
                        insuredParamConfig.getParamConfigResultMap();
                Set<Long> insuredItemIdSet = insuredStandardTable.getInsuredItemIdSet();
                boolean matchFail = false;
                // 判断标准中的险种值是否与配置中相匹配 1.取整方式是否在标准中配置 2.结转设置对应的险种是否在标准中配置
                for (Map.Entry<Long, InsuredParamConfigResultDTO> paramConfigResultEntry : paramConfigResultMap.entrySet()) {
                    InsuredParamConfigResultDTO insuredParamConfigResultDTO = paramConfigResultEntry.getValue();
                    // An item that uses a rounding mode, or whose data source is "T", must be
                    // present in the standard table's item set. For example, if the config's
                    // rounded item 7 is missing from the standard items {5, 6}, the file fails
                    // with standard-not-match.
                    if (insuredParamConfigResultDTO != null && (insuredParamConfigResultDTO.isUseRoundType()
                            || "T".equals(insuredParamConfigResultDTO.getDataSource()))
                            && !insuredItemIdSet.contains(paramConfigResultEntry.getKey())) {
                        CalHelper.setCalFail(detailDTO,
                                SocialCalErrorEnum.STANDARD_NOT_MATCH_CONFIG,
                                insuredStandard.getName(),
                                insuredParamConfig.getName());
                        resultList.clear();
                        matchFail = true;
                        break;
                    }
                }
                // The inner loop can only end its own iteration, so this flag carries the failure
                // out and stops all remaining types of the file.
                if (matchFail) {
                    break;
                }
                // 按配置逐项计算, 任一项失败则整条档案计算失败
                CalStrategyContext context = new CalStrategyContext(insurTypeId,
                        insuredParamConfig.getCurrencyId(), detailDTO);
                boolean calFail = false;
                for (Map.Entry<Long, InsuredParamConfigResultDTO> entryConfig : paramConfigResultMap.entrySet()) {
                    InsuredParamConfigResultDTO configResult = entryConfig.getValue();
                    String dataSrc = configResult.getDataSource();
                    // A new strategy is built for each config entry; a file with no recovery data
                    // gets an empty map instead of null.
                    BaseCalStrategy calStrategy = DATA_SOURCE_CAL_SET.contains(dataSrc)
                            ? new RuleCalStrategy(recoverValueMap.getOrDefault(insuredFileId, new HashMap<>(0)), dataSrc)
                            : new FetchCalStrategy(insuranceItemValueMap, dataSrc);
                    calStrategy.setInsuranceItemInfo(insuranceItemInfo);
                    calStrategy.setInsuranceItemDTOInStd(insuranceItemDTOInStd);
                    // The context collects item results across strategies in config order; the
                    // first false result stops this type and, through calFail, every remaining
                    // type.
                    if (!context.operate(calStrategy, configResult)) {
                        calFail = true;
                        break;
                    }
                }
                if (calFail) {
                    resultList.clear();
                    break;
                }
                // Results of a type are kept only after all of its items succeed, so resultList
                // never holds a partial type.
                resultList.addAll(context.getItemIdResultList());
                effectiveInsurTypeIdSet.add(insurTypeId);
            }
            // Recorded even for failed files, whose result list is empty; filterOverlapFile only
            // looks at files with results, so these entries are ignored there.
            fileToInsurTypeIdSetMap.put(detailDTO.getSinsurfileId(), effectiveInsurTypeIdSet);
            // Applied after the loop, so it overrides nothing set earlier; it is reached only when
            // the file had no base values.
            if (!hasEffectiveItem) {
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.WELFARE_TYPE_NOT_ENABLE);
            }
            // A failed file still gets its (now empty) list and is added; an empty result list is
            // what marks it as unsuccessful in filterOverlapFile.
            detailDTO.setResultList(resultList);
            socialDetailList.add(detailDTO);
        }
        // 过滤跨主体同个险种重复计算的档案
        filterOverlapFile(fileToInsurTypeIdSetMap);
        log.info("SIT_HCSI_SINSURTASK SocialCalculateService.dealData end");
    }

    /**
     * 返回计算结果
     * @return 计算结果
     */
    @Override
    public List<SocialDetailDTO> returnData() {
        // Only calculation type "1" publishes the save message here; other types just return the
        // list to the caller.
        String calType = getDataPackage().getCalType();
        if (HRStringUtils.equals("1", calType)) {
            sendSaveMessage(socialDetailList);
        }
        return socialDetailList;
    }

    /**
     * 异常时的结果处理
     */
    @Override
    void exceptionResultDeal() {
        ResultPackage resultPackage = getResultPackage();
        // Taken from the packages, not from the fields prepareData may not have reached: the
        // package's fail list is the list returnData would hand back, so the SYS_ERROR details
        // below are added to it, and the save counts every file of the slice.
        List<SocialDetailDTO> socialDetailFailList = resultPackage.getSocialDetailFailList();
        batchNum = getDataPackage().getInsuredFileBoIdVersionMap().size();
        Set<Long> insuredFileIdSet = socialDetailFailList.stream().map(SocialDetailDTO::getSinsurfileId)
                .collect(Collectors.toSet());
        // Any detail in the calculation map that is not yet on the list did not finish, so it is
        // failed with a system error and logged once.
        boolean sysError = false;
        for (SocialDetailDTO detailDTO : resultPackage.getInsuredFileSocialDetailCalMap().values()) {
            if (insuredFileIdSet.contains(detailDTO.getSinsurfileId())) {
                continue;
            }
            sysError = true;
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR.getI18nParamString());
            socialDetailFailList.add(detailDTO);
        }
        if (sysError) {
            log.error("SIT_HCSI_SINSURTASK SocialCalErrorEnum.SYS_ERROR in SocialCalculateService.exceptionResultDeal");
        }
        // Unlike returnData, this always publishes, whatever the calculation type.
        sendSaveMessage(socialDetailFailList);
    }

    /**
     * The details are too large to send in a message, so they are written to the app cache under
     * cacheSaveKey; the message carries that key with the record, batch, task and report ids so
     * the consumer can read them back.
     */
    private void sendSaveMessage(List<SocialDetailDTO> socialDetailList) {
        DataPackage dataPackage = getDataPackage();
        String recordId = dataPackage.getRecordId();
        log.info("SIT_HCSI_SINSURTASK SocialCalculateService.sendSaveMessage: recordId is {}, taskId is {}, reportId is {}, "
                    + "batchId is {}, cacheSaveKey is {}", recordId, dataPackage.getTaskId(),
                dataPackage.getReportId(), dataPackage.getBatchId(), cacheSaveKey);
        IAppCache appCache = AppCache.get(recordId);
        appCache.put(cacheSaveKey, SerializationUtils.serializeToBase64(socialDetailList));
        Map<String, Object> map = new HashMap<>(16);
        map.put("recordId", recordId);
        map.put("batchId", dataPackage.getBatchId());
        map.put("taskId", dataPackage.getTaskId());
        map.put("reportId", dataPackage.getReportId());
        map.put("batchNum", batchNum);
        map.put("cacheSaveKey", cacheSaveKey);
        BatchSocialCalDataSavePublisher.publishBatchCalMsg(map);
    }

    /**
     * 查询个人基础信息
     * @param insuredFileIdList 员工档案id list
     * @param periodEndDate 社保核算期间结束时间
     */
    private void getInsuredFileInsuredBaseNeedInsured(Set<Long> insuredFileIdList,
                                                      Date periodEndDate) {
        // A null or empty set of files gives no query, and no file is marked as failed.
        if (insuredFileIdList == null || insuredFileIdList.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sibase");
        // 查询期间结束日生效的个人基础数据
        QFilter filter = new QFilter("sinsurfile.id", "in", insuredFileIdList);
        Date periodEndDayDate = SITDateTimeUtils.getDayDate(periodEndDate);
        filter.and("startdate", "<=", periodEndDayDate);
        filter.and("enddate", ">=", periodEndDayDate);
        String selectFields = "sinsurfile.id,welfaretype.id,insured";
        // The field keys in this BiMap are added to the select list, so every mapped base
        // attribute is loaded along with the fixed fields.
        BiMap<String, Long> siBaseAttrKeyAndIdBiMap = HrPersonInfoHelper.getSiBaseAttrKeyAndIdBiMap();
        if (!siBaseAttrKeyAndIdBiMap.isEmpty()) {
            selectFields = selectFields + "," + String.join(",", siBaseAttrKeyAndIdBiMap.keySet());
        }
        DynamicObject[] insurBaseDys = helper.load(selectFields, new QFilter[]{filter});
        // A null load result is treated as no rows, so every requested file falls through to the
        // not-found branch below.
        insurBaseDys = insurBaseDys == null ? new DynamicObject[0] : insurBaseDys;
        log.info("SIT_HCSI_SINSURTASK query insurBase size is {}", insurBaseDys.length);
        Map<Long, Map<Long, Long>> insuranceItemMap = getInsuranceItemMap();
        for (DynamicObject insuredBase : insurBaseDys) {
            Long insuredFileId = insuredBase.getLong("sinsurfile.id");
            // An entry is created for each file that has any row, even one that is not insured;
            // such a file is not counted as missing below and instead fails the disjoint check in
            // dealData.
            Set<Long> insurTypeIdSetInBase = insuredFileAndInsurTypeInBaseMap
                    .computeIfAbsent(insuredFileId, key -> new HashSet<>(16));
            Long welfareTypeId = insuredBase.getLong("welfaretype.id");
            // 不参保的就不处理
            if (insuredBase.getBoolean("insured") && welfareTypeIdSet.contains(welfareTypeId)) {
                insurTypeIdSetInBase.add(welfareTypeId);
                // 将社保基础资料中的险种值存map中, 之后从此map取数
                getInsuranceItemValueMapInBase(insuredFileId, insuredBase,
                        siBaseAttrKeyAndIdBiMap, insuranceItemMap.getOrDefault(welfareTypeId, new HashMap<>(0)));
            }
        }
        // Works on a copy so the caller's set is not changed; what is left are the files with no
        // effective base row at all.
        Set<Long> fileIdsWithoutBase = new HashSet<>(insuredFileIdList);
        // 查基础数据表没查到的档案，标记为福利类型未启用
        fileIdsWithoutBase.removeAll(insuredFileAndInsurTypeInBaseMap.keySet());
        // Such files are moved from the calculation map to the fail list, so dealData never sees
        // them.
        for (Long insuredFileId : fileIdsWithoutBase) {
            SocialDetailDTO detailDTO = insuredFileSocialDetailCalMap.get(insuredFileId);
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.WELFARE_TYPE_NOT_ENABLE);
            getResultPackage().getSocialDetailFailList().add(detailDTO);
            getResultPackage().getInsuredFileSocialDetailCalMap().remove(insuredFileId);
        }
    }

    /**
     * 查询险种信息
     * @return Map(福利类型 : Map(险种属性id : 险种id))
     */
    private Map<Long, Map<Long, Long>> getInsuranceItemMap() {
        // Only items whose group is one of this batch's welfare types are loaded; the result maps
        // group to attribute id to item id, and a repeated attribute in one group keeps the last
        // item read.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
        DynamicObjectCollection items = helper.queryOriginalCollection(
                "id,group.id,insurancetypeattr.id", new QFilter[]{new QFilter("group", "in", welfareTypeIdSet)});
        Map<Long, Map<Long, Long>> insuranceItemMap = new HashMap<>(welfareTypeIdSet.size());
        for (DynamicObject item : items) {
            Map<Long, Long> itemMap = insuranceItemMap.computeIfAbsent(
                    item.getLong("group.id"), key -> new HashMap<>(16));
            itemMap.put(item.getLong("insurancetypeattr.id"), item.getLong("id"));
        }
        return insuranceItemMap;
    }

    /**
     * 将社保基础资料中的险种值存在map中，之后从此map取数
     * @param insuredFileId 所处人员档案
     * @param insuredBase 个人基础表中的参保信息数据包
     * @param siBaseAttrKeyAndIdBiMap 个人基础表字段key和基础资料id的双向映射
     * @param itemMap Map(险种属性id : 险种id)
     */
    private void getInsuranceItemValueMapInBase(Long insuredFileId, DynamicObject insuredBase,
                                                BiMap<String, Long> siBaseAttrKeyAndIdBiMap,
                                                Map<Long, Long> itemMap) {
        // A file can have several insured base rows of different welfare types; each call merges
        // its values into the same per-file map instead of replacing it.
        Map<Long, String> insurItemIdAndBaseValMap = insuredFileInsuranceItemValueMap
                .getOrDefault(insuredFileId, new HashMap<>(16));
        // For every base attribute, the item id is found through this welfare type's attribute map
        // and paired with the row's field value as a string. For example, if attribute 10 maps to
        // item 100 and field k of attribute 10 holds "5000", the entry 100 -> "5000" is stored.
        siBaseAttrKeyAndIdBiMap.forEach((key, propId) -> insurItemIdAndBaseValMap
                .put(itemMap.get(propId), insuredBase.getString(key)));
        insuredFileInsuranceItemValueMap.put(insuredFileId, insurItemIdAndBaseValMap);
    }

    /**
     * 过滤跨主体同个险种重复计算的档案
     * @param fileToInsurTypeIdSetMap 档案id与当前计算有效的险种的映射
     */
    private void filterOverlapFile(Map<Long, Set<Long>> fileToInsurTypeIdSetMap) {
        log.info("SIT_HCSI_SINSURTASK SocialCalculateService.filterOverlapFile start");
        // Calculation type "2" skips the overlap check completely, and no lock rows are written.
        if ("2".equals(getDataPackage().getCalType())) {
            return;
        }
        // Only files with a non-empty result list count as successful; they are the only ones
        // checked and locked.
        List<Long> successFileIdList = socialDetailList.stream()
                .filter(socialDetailDTO -> !CollectionUtils.isEmpty(socialDetailDTO.getResultList()))
                .map(SocialDetailDTO::getSinsurfileId).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(successFileIdList)) {
            return;
        }
        // Filled by the next call with history version id -> boId, so the calperson rows, which
        // hold version ids, can be mapped back to the current file.
        Map<Long, Long> hisFileIdToFileIdMap = new HashMap<>(16);
        Map<Long, Set<Long>> fileIdToAllHisFileIdSetMap = getFileIdToAllHisFileIdSetMap(successFileIdList, hisFileIdToFileIdMap);
        Map<Long, String> insurTypeNameMap = getInsurTypeNameMap();
        Long sinsurPeriodId = insuredPeriodDy.getLong("id");
        // Details are grouped by welfare payer because both the lock and the history queries are
        // scoped to one payer within one period.
        Map<Long, List<SocialDetailDTO>> welfarePayerToSocialDetailsMap = socialDetailList.stream()
                .filter(socialDetailDTO -> !CollectionUtils.isEmpty(socialDetailDTO.getResultList()))
                .collect(Collectors.groupingBy(SocialDetailDTO::getWelfarepayerId));
        Set<Long> welfarePayerIdSet = welfarePayerToSocialDetailsMap.keySet();
        List<Long> orderWelfarePayerIdList = welfarePayerIdSet.stream().sorted().collect(Collectors.toList());
        QFilter sinsurPeriodFilter = new QFilter("sinsurperiod", "=", sinsurPeriodId);
        Set<String> errMsgs = new LinkedHashSet<>(16);
        // 为了从根源上避免死锁, 各主体加锁顺序一致, 都按id从小到大加锁
        for (Long welfarePayerId : orderWelfarePayerIdList) {
            List<SocialDetailDTO> detailDTOList = welfarePayerToSocialDetailsMap.get(welfarePayerId);
            Set<Long> fileBoIdSet = new HashSet<>(detailDTOList.size());
            // 当前主体下所有的历史档案
            Set<Long> allHisFileIdSet = new HashSet<>(16);
            Set<Long> failFileBoIdSet = new HashSet<>(16);
            for (SocialDetailDTO detailDTO : detailDTOList) {
                fileBoIdSet.add(detailDTO.getSinsurfileId());
                allHisFileIdSet.addAll(fileIdToAllHisFileIdSetMap.getOrDefault(detailDTO.getSinsurfileId(),
                        Collections.emptySet()));
            }
            // Both ids are turned into strings first, so MessageFormat does not apply number
            // grouping to them.
            String lockKey = MessageFormat.format(LOCK_KEY,
                    String.valueOf(sinsurPeriodId), String.valueOf(welfarePayerId));
            try (DLock lock = DLock.create(lockKey)) {
                // Waits up to 60000 ms; if the lock is not acquired, this payer is not checked and
                // no lock rows are written, so its details fail below.
                if (lock.tryLock(60000)) {
                    // 每个人的失败信息
                    Map<Long, StringBuilder> failInfoMap = new HashMap<>(16);
                    // 取当前主体、当前社保期间已计算过的档案id与险种id清单
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calperson");
                    // Calculated persons are stored against file versions, so the query uses the
                    // other versions of each file; the current versions are excluded by
                    // getFileIdToAllHisFileIdSetMap.
                    QFilter filter = new QFilter("sinsurfilev", "in", allHisFileIdSet);
                    filter.and(new QFilter("welfarepayer", "=", welfarePayerId));
                    filter.and(sinsurPeriodFilter);
                    DynamicObjectCollection calPersons = helper.queryOriginalCollection("sinsurtask.id,sinsurtask.number,sinsurfilev.id,entryentity.insuranceitem.group.id", new QFilter[]{filter});
                    Map<Long, Set<Long>> fileToHisInsurTypeIdSetMap = new HashMap<>(calPersons.size());
                    for (DynamicObject calPerson : calPersons) {
                        Long hisFileId = calPerson.getLong("sinsurfilev.id");
                        // Maps the version back to its boId, so history from any version counts
                        // against the current file.
                        Long fileId = hisFileIdToFileIdMap.get(hisFileId);
                        Set<Long> hisInsurTypeIdSet = fileToHisInsurTypeIdSetMap.computeIfAbsent(fileId, key -> new HashSet<>(16));
                        hisInsurTypeIdSet.add(calPerson.getLong("entryentity.insuranceitem.group.id"));
                    }
                    // The same helper is pointed at the lock entity, which is also the entity
                    // saved below; lock rows hold the boId directly, so no mapping is needed.
                    helper.setEntityName("hcsi_calpersonlock");
                    filter = new QFilter("sinsurfile", "in", fileBoIdSet);
                    filter.and(new QFilter("welfarepayer", "=", welfarePayerId));
                    filter.and(sinsurPeriodFilter);
                    DynamicObjectCollection calPersonLocks = helper.queryOriginalCollection("sinsurtask.id,sinsurtask.number,sinsurfile.id,insurtype.id", new QFilter[]{filter});
                    for (DynamicObject calPersonLock : calPersonLocks) {
                        Long fileId = calPersonLock.getLong("sinsurfile.id");
                        Set<Long> hisInsurTypeIdSet = fileToHisInsurTypeIdSetMap.computeIfAbsent(fileId, key -> new HashSet<>(16));
                        hisInsurTypeIdSet.add(calPersonLock.getLong("insurtype.id"));
                    }
                    // 检查此次计算是否有险种值与已计算缴纳过的有交叉
                    checkInsurTypeOverLap(fileBoIdSet, fileToHisInsurTypeIdSetMap, fileToInsurTypeIdSetMap,
                            insurTypeNameMap, failInfoMap, failFileBoIdSet);
                    // 更新 计算人员锁定表
                    List<DynamicObject> newCalPersonLockList = new ArrayList<>(10);
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hcsi_calpersonlock");
                    // Lock rows are written only for files without overlap, one row per
                    // successfully calculated type, so a later run for the same payer and period
                    // finds them.
                    for (Long fileId : fileBoIdSet) {
                        if (failFileBoIdSet.contains(fileId)) {
                            continue;
                        }
                        Set<Long> insurTypeIdSet = fileToInsurTypeIdSetMap.get(fileId);
                        for (Long insurTypeId : insurTypeIdSet) {
                            DynamicObject calPersonLock = (DynamicObject) dataEntityType.createInstance();
                            calPersonLock.set("sinsurperiod", sinsurPeriodId);
                            calPersonLock.set("welfarepayer", welfarePayerId);
                            calPersonLock.set("insurtype", insurTypeId);
                            calPersonLock.set("sinsurfile", fileId);
                            calPersonLock.set("sinsurtask", getDataPackage().getTaskId());
                            newCalPersonLockList.add(calPersonLock);
                        }
                    }
                    // Saved while the lock is still held, so a concurrent task for the same payer
                    // and period that takes the lock next will see these rows.
                    helper.save(newCalPersonLockList.toArray(new DynamicObject[0]));
                    // 清当前社保明细档案的计算结果列表
                    for (SocialDetailDTO detailDTO : detailDTOList) {
                        Long fileId = detailDTO.getSinsurfileId();
                        if (failFileBoIdSet.contains(fileId)) {
                            StringBuilder stringBuilder = failInfoMap.get(fileId);
                            // The message is non-empty whenever the file is in the fail set,
                            // because a file is added to that set only after at least one
                            // overlapping type is appended.
                            if (stringBuilder != null && stringBuilder.length() > 0) {
                                detailDTO.getResultList().clear();
                                CalHelper.setCalFail(detailDTO,
                                        SocialCalErrorEnum.WELFARE_TYPE_HAS_CAL, stringBuilder.toString());
                            }
                        }
                    }
                } else {
                    errMsgs.add("tryLock timeout: " + lockKey);
                    for (SocialDetailDTO detailDTO : detailDTOList) {
                        detailDTO.getResultList().clear();
                        CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR);
                    }
                }
            } catch (Exception exception) {
                // Any failure for one payer is recorded and the loop goes on to the next payer;
                // the messages are logged together after the loop.
                errMsgs.add(exception.getMessage());
            }
        }
        if (!errMsgs.isEmpty()) {
            log.error("SIT_HCSI_SINSURTASK SocialCalculateService.filterOverlapFile "
                    + "create dlock error: {}", errMsgs.toString());
        }
    }

    /**
     * 检查此次计算是否有险种值与已计算缴纳过的有交叉
     * @param fileBoIdSet 本次计算的档案
     * @param fileToHisInsurTypeIdSetMap Map(档案id - 计算过的险种id)
     * @param fileToInsurTypeIdSetMap Map(档案id - 本次计算的险种id)
     * @param insurTypeNameMap Map(险种id - 险种名称)
     * @param failInfoMap Map(档案id - 失败信息)
     * @param failFileIdSet 失败的档案idSet
     */
    private void checkInsurTypeOverLap(Set<Long> fileBoIdSet, Map<Long, Set<Long>> fileToHisInsurTypeIdSetMap,
                                       Map<Long, Set<Long>> fileToInsurTypeIdSetMap,
                                       Map<Long, String> insurTypeNameMap,
                                       Map<Long, StringBuilder> failInfoMap,
                                       Set<Long> failFileIdSet) {
        // Localized label for the insurance type, placed before each overlapping type name in the
        // failure message.
        String msg = ResManager.loadKDString("险种", "SocialCalculateService_0", "sit-sitcs-business");
        for (Long fileId : fileBoIdSet) {
            Set<Long> hisInsurTypeIdSet = fileToHisInsurTypeIdSetMap.get(fileId);
            Set<Long> insurTypeIdSet = fileToInsurTypeIdSetMap.get(fileId);
            // A file with no history, or with no successful types, cannot overlap and is left
            // alone.
            if (hisInsurTypeIdSet == null || insurTypeIdSet == null) {
                continue;
            }
            boolean isOverLap = false;
            // The builder is created even when nothing overlaps; an empty builder is ignored by
            // the caller.
            StringBuilder stringBuilder = failInfoMap.computeIfAbsent(fileId, key -> new StringBuilder());
            // Every overlapping type is listed. For example, with current types {A, B} and history
            // {B, C}, the message is the label plus B's name, and the file fails; two overlaps are
            // joined by '、'.
            for (Long insurTypeId : insurTypeIdSet) {
                if (hisInsurTypeIdSet.contains(insurTypeId)) {
                    isOverLap = true;
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append('、');
                    }
                    stringBuilder.append(msg).append(insurTypeNameMap.get(insurTypeId));
                }
            }
            if (isOverLap) {
                failFileIdSet.add(fileId);
            }
        }
    }

    /**
     * 获取本次计算的fileId与含以前的所有的档案id映射
     * @param fileIdSet 本次计算的档案id清单
     * @param hisFileIdToFileIdMap 输出参数: 历史档案与档案id映射
     * @return Map (fileId - 历史档案idSet)
     */
    private Map<Long, Set<Long>> getFileIdToAllHisFileIdSetMap(Collection<Long> fileIdSet,
                                                                Map<Long, Long> hisFileIdToFileIdMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Selects every version row that shares a boId with the given ids.
        QFilter filter = new QFilter("boid", "in", fileIdSet);
        // Excludes the rows whose own id is one of the given ids, so only the other versions
        // remain and the current version itself is never treated as history.
        filter.and(new QFilter("id", "not in", fileIdSet));
        DynamicObjectCollection files = helper.queryOriginalCollection("id,boid", new QFilter[]{filter});
        Map<Long, Set<Long>> fileBoIdToAllHisFileIdSetMap = new HashMap<>(fileIdSet.size());
        for (DynamicObject file : files) {
            Long id = file.getLong("id");
            Long boid = file.getLong("boid");
            Set<Long> idSet = fileBoIdToAllHisFileIdSetMap.computeIfAbsent(boid, key -> new HashSet<>(16));
            idSet.add(id);
            // Each history version maps to exactly one boId, so the caller can reverse the lookup.
            hisFileIdToFileIdMap.put(id, boid);
        }
        return fileBoIdToAllHisFileIdSetMap;
    }

    /**
     * 查询全部福利类型名称
     * @return Map(险种id - 险种名称)
     */
    private Map<Long, String> getInsurTypeNameMap() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_welfaretype");
        // All welfare types are loaded with no filter; the names are used only to build failure
        // messages.
        DynamicObjectCollection insurTypes = helper.queryOriginalCollection("id,name", new QFilter[0]);
        return insurTypes.stream().collect(
                Collectors.toMap(insurType -> insurType.getLong("id"), insurType -> insurType.getString("name")));
    }

    /**
     * 查询恢复值
     * @return Map(档案id - Map(险种id - 恢复值))
     */
    private Map<Long, Map<Long, BigDecimal>> getRecoverValueMap() {
        // With no files to calculate, no adjustment query is run.
        if (insuredFileAndInsurTypeInBaseMap.size() == 0) {
            return new HashMap<>(0);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsuradjdata");
        // Recovery values are scoped to the current task and to the files that have base data.
        QFilter filter = new QFilter("sinsurtask", "=", getDataPackage().getTaskId());
        filter.and(new QFilter("sinsurfile", "in", insuredFileAndInsurTypeInBaseMap.keySet()));
        DynamicObjectCollection adjDatas = helper.queryOriginalCollection("sinsurfile.id,insuranceitem.id,adjvalue", new QFilter[]{filter});
        if (CollectionUtils.isEmpty(adjDatas)) {
            return new HashMap<>(0);
        }
        // 档案id - (险种id - 恢复值)
        Map<Long, Map<Long, BigDecimal>> recoverValueMap = new HashMap<>(adjDatas.size());
        for (DynamicObject adjData : adjDatas) {
            Long fileId = adjData.getLong("sinsurfile.id");
            Long insuranceItemId = adjData.getLong("insuranceitem.id");
            BigDecimal adjValue = adjData.getBigDecimal("adjvalue");
            // If the same file and item appear twice, the row read last wins.
            Map<Long, BigDecimal> recoverValueInfo = recoverValueMap.computeIfAbsent(fileId, key -> new HashMap<>(16));
            recoverValueInfo.put(insuranceItemId, adjValue);
        }
        return recoverValueMap;
    }
}
