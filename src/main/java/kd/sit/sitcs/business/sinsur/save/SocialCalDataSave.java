/*
 * Saves one batch of social-insurance calculation results and records its outcome. The batch
 * arrives as a Base64 list of detail DTOs in the app cache. saveSocialDetail turns the list into
 * hcsi_calperson bills and saves them through a local operation, collecting failures into
 * failDetail and adjusting successNum, opFailedNum and validItemIds. updateSocialDetailReport must
 * run after saveSocialDetail because it reads that state: it writes the failure report, adds the
 * batch counts to the generation record and the cached progress, and updates the task's insurance
 * items and person count. When the record shows every file done, it also calls the completion hook
 * and releases the task mutex.
 */
package kd.sit.sitcs.business.sinsur.save;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.bgtask.HRBackgroundTaskHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailResultDTO;

/**
 * 保存核算数据
 */
public class SocialCalDataSave extends BaseDataSave {

    private final static Log log = LogFactory.getLog(SocialCalDataSave.class);
    /**
     * 进程id
     */
    private String recordId;

    /**
     * 按钮标识
     */
    private String opKey;

    /**
     * 社保核算任务id
     */
    private Long taskId;

    /**
     * 明细ID
     */
    private Long reportId;

    /**
     * 批次总数
     */
    private int batchNum;

    /**
     * 缓存key
     */
    private String cacheSaveKey;

    /**
     * 失败详情集合
     */
    private Set<SocialDetailDTO> failDetail;

    /**
     * 调整数据来源
     */
    public static final Set<String> ADJUST_DATA_SRC = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("C", "R")));

    /**
     * 成功数
     */
    private int successNum;

    /**
     * 操作失败的数量
     */
    private int opFailedNum;

    /**
     * 有效社保险种id
     */
    private Set<Long> validItemIds;

    private static final String CAL_TYPE_UPDATE_TASK_BY_TASKID_FOR_RPC = "6";

    /**
     * 构造函数
     *
     * @param recordId     进程id
     * @param taskId       任务id
     * @param reportId     报告id
     * @param batchNum     批次数量
     * @param cacheSaveKey 缓存key
     */
    public SocialCalDataSave(String recordId, Long taskId, Long reportId, int batchNum, String cacheSaveKey) {

        this.recordId = recordId;
        this.taskId = taskId;
        this.reportId = reportId;
        this.batchNum = batchNum;
        this.cacheSaveKey = cacheSaveKey;
        // A LinkedHashSet keeps failures in the order they were found, so report rows follow the
        // batch order, and a DTO reported twice is only stored once.
        this.failDetail = new LinkedHashSet<>(10);
        this.validItemIds = new HashSet<>(16);
    }

    /**
     * 保存社保详细信息
     */
    @Override
    protected void saveSocialDetail() {
        // The lock key is derived from the batch cache key, so only one caller at a time can save
        // the same batch.
        String lockKey = "SocialCalDataSave" + this.cacheSaveKey;
        boolean valid = true;
        try (DLock lock = DLock.create(lockKey)) {
            try {
                // The tryLock does not wait: if another holder already owns this batch's lock,
                // this call saves nothing.
                valid = lock.tryLock();
                if (valid) {
                    this.saveCalPersonData();
                }
            } finally {
                if (valid) {
                    lock.unlock();
                }
            }
        }
    }


    /**
     * 保存个人核算数据
     */
    private void saveCalPersonData() {
        IAppCache appCache = AppCache.get(this.recordId);
        String socialDetails = appCache.get(cacheSaveKey, String.class);
        // With no cached batch there is nothing to save, and the early return also leaves the
        // cache entry untouched.
        if (socialDetails == null) {
            return;
        }
        List<SocialDetailDTO> detailResultList = (List<SocialDetailDTO>) SerializationUtils.deSerializeFromBase64(socialDetails);
        if (detailResultList == null) {
            detailResultList = new ArrayList<>(0);
        }
        // Every row starts as a success and each failure subtracts one. For example, batchNum 10
        // with two rows already marked failed and one save error gives successNum 7 and three
        // failDetail entries.
        this.successNum = this.batchNum;
        this.opKey = appCache.get("opKey", String.class);
        // Building the bills also gives each DTO the new primary key, which the error lookup below
        // relies on.
        List<DynamicObject> calPersonDys = buildSocialDetailDyCollection(detailResultList);
        if (calPersonDys != null && !calPersonDys.isEmpty()) {
            DynamicObject[] calPersonDyArr = calPersonDys.toArray(new DynamicObject[0]);
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("hcsi_calperson");
            BusinessDataServiceHelper.loadRefence(calPersonDyArr, mainType);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ignoreinteraction", Boolean.TRUE.toString());
            // The plain recalculation key skips data-permission checks and saves under the
            // hcsi_calperson form key. Any other key keeps the permission check and uses the
            // hcsi_sinsurtask form key.
            if ("donothing_calpersonrecal".equals(opKey)) {
                // 无动作权限类型标识
                operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
                operateOption.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
                operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
                // 此处需要指定保存操作为无动作权限类型的keys
                operateOption.setVariableValue("FormOpKey", "hcsi_calperson:" + opKey);
            } else {
                operateOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", Boolean.TRUE.toString());
                operateOption.setVariableValue("FormOpKey", "hcsi_sinsurtask:" + opKey);
            }
            // 忽略校验
            operateOption.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
            // 禁用交互
            operateOption.setVariableValue("ignoreinteraction", Boolean.TRUE.toString());
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // 按主键分组核算明细，用于匹配失败信息
            Map<Long, SocialDetailDTO> detailResultGroupByPkId = detailResultList.stream().collect(Collectors.toMap(SocialDetailDTO::getId, detailResult -> detailResult, (oldVal, newVal) -> oldVal));
            try {
                // Validation is turned off by the options above, so failures reach this code as
                // error infos whose pkValue is the bill id, or as an exception.
                OperationResult operationResult = opImpl.localInvokeOperation("donothing_calpersonrecalsave", calPersonDyArr, operateOption);
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                        Long pkId = (Long) ObjectConverter.convert(iOperateInfo.getPkValue(), Long.class, false);
                        String errMsg = iOperateInfo.getMessage();
                        setFailDetail(detailResultGroupByPkId.get(pkId), errMsg);
                    }
                    // The count is the number of error infos, not of distinct bills, and
                    // updateInsuranceItems subtracts it from the task's person count.
                    this.opFailedNum = allErrorOrValidateInfo.size();
                }
            } catch (Exception ex) {
                log.error("SIT_HCSI_SINSURTASK SocialCalDataSave.saveCalPersonData, Exception=", ex);
                String errMsg = ex.getMessage();
                // When the whole operation throws, every bill in the batch is marked failed with
                // the same exception message.
                for (DynamicObject calPersonDy : calPersonDyArr) {
                    setFailDetail(detailResultGroupByPkId.get(calPersonDy.getLong("id")), errMsg);
                }
                this.opFailedNum = detailResultList.size();
            }
            // Calculation locks are removed for every archive in the batch, whether its bill saved
            // or not, so those archives can be calculated again.
            Set<Long> sinsurFileIdSet = detailResultList.stream().map(SocialDetailDTO::getSinsurfileId).collect(Collectors.toSet());
            deleteCalPersonLock(sinsurFileIdSet);
        }
        // The batch entry is removed even when no bills were built, for example when
        // deserialisation gave null, so it is never processed twice.
        appCache.remove(cacheSaveKey);
    }

    /**
     * 设置失败详情的错误信息
     *
     * @param socialDetailDTO
     * @param errMsg
     */
    private void setFailDetail(SocialDetailDTO socialDetailDTO, String errMsg) {
        // A detail that cannot be matched, such as an error for an unknown pk, is silently
        // ignored.
        if (socialDetailDTO != null) {
            // A detail already marked failed was counted when the bills were built. Here its
            // previous message is prefixed to the new one without counting it again, so existing
            // "X" plus new "Y" becomes "XY".
            if ("1".equals(socialDetailDTO.getCalstatus())) {
                errMsg = socialDetailDTO.getErrorInfo() + errMsg;
            } else {
                this.failDetail.add(socialDetailDTO);
                socialDetailDTO.setCalstatus("1");
                this.successNum--;
            }
            // The message is cut to 255 characters to fit the report's reason field.
            errMsg = (errMsg != null && errMsg.length() > 255) ? errMsg.substring(0, 255) : errMsg;
            socialDetailDTO.setErrorInfo(errMsg);
        }
    }

    /**
     * 更新社保核算明细报告，保存失败明细，更新统计数值，如果核算完成，则释放互斥锁
     */
    @Override
    protected void updateSocialDetailReport() {
        boolean isCalFinished = false;
        // 保存失败明细报告
        HRBaseServiceHelper reportDetailHelper = new HRBaseServiceHelper("hcsi_sinsurgendetail");
        // Report rows are written before the counters, outside the process lock.
        DynamicObjectCollection collection = buildCalReportDetail(reportDetailHelper);
        reportDetailHelper.save(collection);
        // 更新生成状态及核算数量
        String lockKey = "_updateSocialDetailProcess_" + this.recordId;
        try (DLock lock = DLock.create(lockKey)) {
            // Waits as long as another batch holds the lock, so this batch's counts, progress and
            // task items are always written.
            lock.lock();
            long startTime = System.currentTimeMillis();
            isCalFinished = updateRecordCalNum();
            //增加更新过程
            if (!isCalFinished) {
                // Progress for the finishing batch is deferred until after the hook and mutex
                // release below, so the progress is updated once either way.
                updateProcess();
            }
            this.updateInsuranceItems();
            lock.unlock();
            log.info("SIT_HCSI_SINSURTASK SocialCalDataSave.updateSocialDetailReport, isCalFinished={}, cost time={}", isCalFinished, System.currentTimeMillis() - startTime);
        }
        if (isCalFinished) {
            // 调用后置处理插件
            SocialCalDataSaveExtServiceHelper.invokeAfterSocialTaskCalFinished(recordId, taskId);
            // 释放锁
            MutexServiceHelper.releaseForce("hcsi_sinsurtask", String.valueOf(taskId), opKey);
            try (DLock lock = DLock.create(lockKey)) {
                lock.lock();
                long startTime = System.currentTimeMillis();
                //增加更新过程
                updateProcess();
                lock.unlock();
                log.info("SIT_HCSI_SINSURTASK SocialCalDataSave.updateSocialDetailReport, isCalFinished={}, cost time={}", isCalFinished, System.currentTimeMillis() - startTime);
            }
        }
    }

    /**
     * 保存失败的明细数据
     */
    private DynamicObjectCollection buildCalReportDetail(HRBaseServiceHelper helper) {
        if (this.failDetail == null) {
            return null;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // One id is generated per failure up front, and index walks the ids in the same order as
        // the set.
        long[] reportDetailIds = DB.genLongIds("hcsi_sinsurgendetail", failDetail.size());
        int index = 0;
        for (SocialDetailDTO detailDTO : this.failDetail) {
            DynamicObject reportDetailDy = helper.generateEmptyDynamicObject();
            reportDetailDy.set("id", reportDetailIds[index]);
            reportDetailDy.set("sinsurfilev", detailDTO.getSinsurfilevId());
            reportDetailDy.set("employee", detailDTO.getEmployeeId());
            reportDetailDy.set("sinsurperiod", detailDTO.getSinsurperiodId());
            reportDetailDy.set("welfarepayer", detailDTO.getWelfarepayerId());
            reportDetailDy.set("sinsurstd", detailDTO.getSinsurstdvId());
            // Truncation is repeated here because failures added while building the bills never
            // passed through setFailDetail.
            reportDetailDy.set("failreason", detailDTO.getErrorInfo() != null && detailDTO.getErrorInfo().length() > 255 ? detailDTO.getErrorInfo().substring(0, 255) : detailDTO.getErrorInfo());
            reportDetailDy.set("sinsurgenrecord", this.reportId);
            collection.add(reportDetailDy);
            index++;
        }
        return collection;
    }

    /**
     * 更新核算数量，更新结束标识
     *
     * @return 是否核算完毕
     */
    private boolean updateRecordCalNum() {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_sinsurgenrecord");
        QFilter filter = new QFilter("id", "=", this.reportId);
        // The query assumes the record exists. A missing record would fail on the first getInt.
        DynamicObject recordDy = recordHelper.queryOne("genstatus,filecount,successcount,failcount,genduration,starttime,endtime", new QFilter[]{filter});
        int successCount = recordDy.getInt("successcount");
        int failCount = recordDy.getInt("failcount");
        successCount += this.successNum;
        failCount += this.failDetail.size();
        recordDy.set("successcount", successCount);
        recordDy.set("failcount", failCount);
        int fileCount = recordDy.getInt("filecount");
        boolean isCalFinished = false;
        // The run is finished once the accumulated successes plus failures reach the file count.
        // For example, filecount 100 with 90+5 stored and a batch of 4+1 gives 100, so genstatus
        // becomes "1".
        if (fileCount <= successCount + failCount) {
            Date now = new Date();
            // 生成完成
            recordDy.set("genstatus", "1");
            recordDy.set("endtime", now);
            // The duration is in milliseconds, measured from the stored start time to now.
            recordDy.set("genduration", now.getTime() - recordDy.getDate("starttime").getTime());
            isCalFinished = true;
        }
        recordHelper.saveOne(recordDy);
        return isCalFinished;
    }

    private void updateProcess() {
        IAppCache appCache = AppCache.get(this.recordId);
        String progressKey = String.format(Locale.ROOT, "CalTaskProgress_%s", this.recordId);
        // Progress is only tracked when the caller cached a progress DTO for this record.
        // Otherwise nothing is reported.
        CalTaskProgressInfoDTO calTaskProgressInfo = appCache.get(progressKey, CalTaskProgressInfoDTO.class);
        if (calTaskProgressInfo == null) {
            return;
        }

        log.info("SIT_HCSI_SINSURTASK SocialCalDataSave updateProcess successNum : {}", successNum);

        int total = calTaskProgressInfo.getTotal();
        int success = calTaskProgressInfo.getSuccess() + this.successNum;
        int fail = calTaskProgressInfo.getFail() + this.failDetail.size();

        log.info("SIT_HCSI_SINSURTASK SocialCalDataSave 批次id：{}, 批次总数 : {}", this.cacheSaveKey, total);
        log.info("SIT_HCSI_SINSURTASK SocialCalDataSave 批次id：{}, 批次成功数 : {}, 批次失败数: {}", this.cacheSaveKey, this.successNum, this.failDetail.size());

        String floatingTaskId = appCache.get("floatingTaskId", String.class);
        if (HRStringUtils.isNotEmpty(floatingTaskId)) {
            // The percentage uses integer arithmetic, so 45 successes and 5 failures out of 200
            // report 25.
            HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingTaskId, (success + fail) * 100 / total, "", null);
        }
        // Reaching the total marks the cached progress as status 2 and tells the background task
        // it has completed.
        if (total <= success + fail) {
            // 核算完成
            calTaskProgressInfo.setStatus(2);
            if (HRStringUtils.isNotEmpty(floatingTaskId)) {
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingTaskId, "COMPLETED", "", null);
            }
        }
        calTaskProgressInfo.setSuccess(success);
        calTaskProgressInfo.setFail(fail);
        // The updated DTO must be put back into the cache, because the next batch reads its counts
        // from there.
        appCache.put(progressKey, calTaskProgressInfo);
    }

    /**
     * 构建核算人员单据集合
     *
     * @param detailResultList 社保核算结果值集合
     * @return 核算单据
     */
    private DynamicObjectCollection buildSocialDetailDyCollection(List<SocialDetailDTO> detailResultList) {
        if (detailResultList == null) {
            return null;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hcsi_calperson");
        // Both variables load the same entity metadata. The second one supplies the entry type for
        // the result rows.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hcsi_calperson");
        EntityType entryType = mainType.getAllEntities().get("entryentity");

        DynamicObjectCollection collection = new DynamicObjectCollection();
        // Ids are generated in one call for the whole list, and detailIds[index] lines up with the
        // list index.
        long[] detailIds = DB.genLongIds("hcsi_calperson", detailResultList.size());
        for (int index = 0; index < detailResultList.size(); index++) {
            SocialDetailDTO detailDTO = detailResultList.get(index);
            DynamicObject detailDy = (DynamicObject) ((DynamicObjectType) dataEntityType).createInstance();
            long pkId = detailIds[index];
            detailDy.set("id", pkId);
            // The id is written back to the DTO so that operation errors, which carry the bill id,
            // can be matched to their detail.
            detailDTO.setId(pkId);

            detailDy.set("sinsurfilev_id", detailDTO.getSinsurfilevId());
            detailDy.set("employee_id", detailDTO.getEmployeeId());
            detailDy.set("credentialstype_id", detailDTO.getCredentialstypeId());
            detailDy.set("percrenum", detailDTO.getPercrenum());
            detailDy.set("empjobrelv_id", detailDTO.getEmpjobrelvId());
            detailDy.set("empposorgrel_id", detailDTO.getEmpposorgrelId());
            detailDy.set("adminorg_id", detailDTO.getAdminorgId());
            detailDy.set("sinsurperiod_id", detailDTO.getSinsurperiodId());
            detailDy.set("perioddate", detailDTO.getPeriodDate());
            detailDy.set("welfarepayer_id", detailDTO.getWelfarepayerId());
            detailDy.set("sinsurstdv_id", detailDTO.getSinsurstdvId());
            detailDy.set("org_id", detailDTO.getOrgId());
            detailDy.set("country_id", detailDTO.getCountryId());
            detailDy.set("empgroup_id", detailDTO.getEmpgroupId());
            detailDy.set("sinsurstatus", detailDTO.getSinsurstatus());
            detailDy.set("sinsurtask_id", detailDTO.getSinsurtaskId());
            String calStatus = detailDTO.getCalstatus();
            detailDy.set("calstatus", calStatus);
            detailDy.set("pushstatus", detailDTO.getPushstatus());
            detailDy.set("filenumberdb", detailDTO.getFilenumber());
            detailDy.set("namedb", detailDTO.getName());
            detailDy.set("empnumberdb", detailDTO.getEmpnumber());
            detailDy.set("billno", detailDTO.getFilenumber());
            // 单据状态默认为暂存 A
            detailDy.set("billstatus", "A");
            // Status "1" means the detail failed before saving. It is still saved as a bill, but
            // it counts as a failure.
            if ("1".equals(calStatus)) {
                failDetail.add(detailDTO);
                successNum--;
            }
            List<SocialDetailResultDTO> resultList = detailDTO.getResultList();
            collection.add(detailDy);
            if (resultList != null) {
                Boolean isAdjust = Boolean.FALSE;
                DynamicObjectCollection resultCollection = detailDy.getDynamicObjectCollection("entryentity");
                // Row seq starts at 0 and follows the order of the result list.
                for (int seq = 0; seq < resultList.size(); seq++) {
                    SocialDetailResultDTO detailResult = resultList.get(seq);
                    DynamicObject entryEntity = (DynamicObject) entryType.createInstance();
                    entryEntity.set("seq", seq);
                    entryEntity.set("insuranceitem_id", detailResult.getInsuranceItemId());
                    entryEntity.set("numvalue", detailResult.getNumvalue());
                    entryEntity.set("amountvalue", detailResult.getAmountvalue());
                    entryEntity.set("isnull", detailResult.getIsnull());
                    entryEntity.set("currency_id", detailResult.getCurrencyId());
                    entryEntity.set("storagetype", detailResult.getStoragetype());
                    entryEntity.set("datasrc", detailResult.getDatasrc());
                    resultCollection.add(entryEntity);
                    // One result sourced from "C" or "R" is enough to flag the whole bill as
                    // adjusted.
                    if (ADJUST_DATA_SRC.contains(detailResult.getDatasrc())) {
                        isAdjust = Boolean.TRUE;
                    }
                    // Every item id seen is collected here. updateInsuranceItems later keeps only
                    // those the task does not already list.
                    this.validItemIds.add(detailResult.getInsuranceItemId());
                }
                detailDy.set("isadjust", isAdjust);
                // The entry collection was taken from the bill itself, so setting it again puts
                // the same rows back in place.
                detailDy.set("entryentity", resultCollection);
            }
        }
        return collection;
    }

    private void updateInsuranceItems() {
        // 将本批核算出的新险种补充到社保任务中，并扣减操作失败的人数
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurtask");
        DynamicObject sinsurTaskDy = helper.queryOne("id,personcount,mulinsuranceitem", new QFilter("id", "=", taskId).toArray());
        // Without a task, or with no new items and no failed saves, there is nothing to write.
        if (HRObjectUtils.isEmpty(sinsurTaskDy) || (validItemIds.isEmpty() && opFailedNum <= 0)) {
            return;
        }
        DynamicObjectCollection sinsurItemDys = sinsurTaskDy.getDynamicObjectCollection("mulinsuranceitem");
        Set<Long> existsItemIds = sinsurItemDys.stream().map(sinsurItemDy -> sinsurItemDy.getLong("fbasedataid_id")).collect(Collectors.toSet());
        // Removing the existing ids leaves only items new to the task, so duplicates are never
        // added to mulinsuranceitem.
        this.validItemIds.removeAll(existsItemIds);
        if (this.opFailedNum > 0) {
            // Bills the save operation rejected do not count as calculated people, so the task's
            // person count is reduced by the number of error infos.
            int personCount = sinsurTaskDy.getInt("personcount") - this.opFailedNum;
            sinsurTaskDy.set("personcount", personCount);
        }
        if (!this.validItemIds.isEmpty()) {
            this.validItemIds.forEach(itemId -> sinsurItemDys.addNew().set("fbasedataid_id", itemId));
        }
        if (this.opFailedNum > 0 || !this.validItemIds.isEmpty()) {
            helper.saveOne(sinsurTaskDy);
        }
    }

    /**
     * 删除锁数据
     *
     * @param sinsurFileIdSet 社保档案id集合(本批)
     */
    private void deleteCalPersonLock(Set<Long> sinsurFileIdSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_calpersonlock");
        // The filter is limited to this task, so locks held by the same archives in other tasks
        // remain.
        QFilter filter = new QFilter("sinsurfile", "in", sinsurFileIdSet);
        filter.and(new QFilter("sinsurtask", "=", this.taskId));
        helper.deleteByFilter(new QFilter[]{filter});
    }
}
