/*
 * Builds and saves the declaration person rows (hcsi_dclperson) of one declaration record for one
 * batch of insurance file BOIDs, then takes part in a finish that all batches of the same record
 * share through the app cache. execute runs in a new transaction. It loads each file's version at
 * the current and previous period end plus rows already declared by other records, lets
 * overridable hooks choose the files and build type entries, and assembles one row per file with
 * base-value item entries. It then either inserts the rows or, in update mode, overwrites changed
 * rows and inserts missing ones. Afterwards, outside that transaction, updateResult lowers a
 * per-record file counter kept in AppCache under a distributed lock; the batch that brings it to
 * zero deletes leftover draft rows, recounts and updates the record, releases its mutex and clears
 * the counters.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.BiMap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashSet;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.hrperson.HrPersonInfoHelper;
import kd.sit.sitbp.business.service.IDataHandelPartitionService;
import kd.sit.sitbp.business.servicehelper.MutexServiceHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.entity.social.CalTaskProgressInfoDTO;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitcs.business.sinsur.dcl.DclServiceHelper;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;

/**
 * 申报记录明细处理逻辑
 */
public class DclService {

    private static final Log log = LogFactory.getLog(DclService.class);
    /**
     * Parameters of the record being calculated: record id and name, current period id and end
     * dates, company, org, insurance types, op key, and whether this run updates existing rows.
     */
    protected DclRecordCalDTO dclRecordCalDTO;
    /**
     * File BOIDs of this batch. Their count is what updateFileSize subtracts from the shared
     * counter and what handleProgress adds as successes, whatever the save outcome of single rows,
     * or as failures when a step of execute threw.
     */
    protected Collection<Long> fileBoIds;
    // 缓存写入的Key
    protected String cacheKey;
    // 批次ID
    protected String batchId;

    /**
     * Used for collection capacities and as the chunk size for deletes in updateDclPerson(Set).
     */
    private static final int SPLIT_SIZE = 500;
    /**
     * One entry per file BOID that has a version valid at the current period end, filled by
     * queryFileInfoAndDclPersonInfo; files missing here get no row in packageDclPersonDys.
     */
    protected Map<Long, FileInfoDTO> fileInfoDTOMap = new NullableConcurrentHashMap<>(SPLIT_SIZE, true);
    /**
     * File BOIDs this batch inserted or handled as updates (all of its files when it failed);
     * merged into the cached per-record set so the finishing batch does not delete their rows.
     */
    protected Set<Long> allAddedFileBoIds;
    // 本批次执行异常并已回滚
    private boolean batchFailed;
    // 当前处理人员的申报记录明细，按人员档案ID以及修改数据来源分组
    protected Map<Long, Map<String, List<DynamicObject>>> dclPersonDysGroupByFileBoIdAndModifyType = new NullableConcurrentHashMap<>(
            SPLIT_SIZE, true);

    /**
     * Loads the base attribute name/id bimap once per instance; the table maps (insurance type id,
     * property id) to insurance item id, as read in packageDclPersonDys.
     */
    public DclService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds,
            Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        this.cacheKey = cacheKey;
        this.batchId = batchId;
        this.dclRecordCalDTO = dclRecordCalDTO;
        this.fileBoIds = fileBoIds;
        this.allAddedFileBoIds = new HashSet<>(fileBoIds.size());
        this.insurTypeIdPropIdAndItemIdTable = insurTypeIdPropIdAndItemIdTable;
        this.siBaseAttrKeyAndIdBiMap = HrPersonInfoHelper.getSiBaseAttrKeyAndIdBiMap();
    }

    /**
     * Record id mapped to that record's insurance type ids, for records owning declared rows of
     * this batch's files in the current period; read by checkInsurTypesSame.
     */
    protected Map<Long, Set<Long>> dclRecordIdAndRefInsurTypes = new NullableConcurrentHashMap<>(16, true);

    /**
     * The steps must run in order: the query fills fileInfoDTOMap and the id lists,
     * filterFileBoIds decides the files to build, and only then can packageDclPersonDys create
     * rows.
     */
    public void execute() {
        // The finally belongs to the try-with-resources, so updateResult runs after the
        // transaction handle is closed; counters and progress still advance when this batch rolled
        // back, with its files counted as failed.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 查询数据
                queryFileInfoAndDclPersonInfo();

                // 过滤档案id
                filterFileBoIds();

                // 组装申报人员明细
                packageDclPersonDys();

                if (dclRecordCalDTO.getUpdate()) {
                    updateDclPerson();
                } else {
                    // In insert mode every built row is saved as new, and the files of
                    // successfully saved rows count as added and authorized.
                    Set<Long> successPkIds = invokeSaveOp(dclPersonDys);
                    authorizedFiles.addAll(successPkIds);
                    addFiles.addAll(successPkIds);
                    allAddedFileBoIds.addAll(addFiles);
                }
            } catch (Exception exception) {
                log.error("HCSI_DCLRECORD DclService.execute, error info is : ", exception);
                // The exception is logged and the transaction marked for rollback instead of being
                // rethrown, so the caller never sees it.
                txHandle.markRollback();
                // Nothing of this batch is kept: no change is reported for its files, and the
                // finishing batch leaves their rows in this record as they were.
                batchFailed = true;
                addFiles.clear();
                updateFiles.clear();
                allAddedFileBoIds.addAll(fileBoIds);
            }
        } finally {
            updateResult();
        }
    }

    /**
     * Splits the built rows into updates and inserts against rows already in this record. Example:
     * built files {1,2,3}, existing rows for {2,3}, authorized drafts for {3} give
     * newFilesInDb={1}, addFiles={1,2}, updateFileInDb={2}, updateFiles={3}; file 3 stays only if
     * its version reference, types or bases differ, then row 2 (and 3 if kept) is overwritten and
     * row 1 is inserted.
     */
    private void updateDclPerson() {
        // One built row per file; if a file were built twice the first row wins.
        Map<Long, DynamicObject> personMap = dclPersonDys.stream()
                .collect(Collectors.toMap(entityDy -> entityDy.getLong("sinsurfile.id"), entityDy -> entityDy,
                        (oldVal, newVal) -> oldVal));

        Set<Long> newFileBoIds = personMap.keySet();
        // All built files are marked as handled before any save, so the final cleanup never
        // deletes their rows even if a save here fails.
        allAddedFileBoIds.addAll(newFileBoIds);
        Map<Long, DynamicObject> existedPersonMap = getExistedPersonMap(newFileBoIds);
        log.info("HCSI_DCLRECORD DclService.updateDclPerson: newFileBoIds is {}", newFileBoIds);
        log.info("HCSI_DCLRECORD DclService.updateDclPerson: all file boid is {}",
                existedPersonMap.keySet().toString());
        // Files whose draft (status C) rows in this record pass the user's data permission rules.
        Set<Long> srcAuthorizedFileBoIds = getAuthorizedDcLPersonDys(newFileBoIds).keySet();
        log.info("HCSI_DCLRECORD DclService.updateDclPerson: srcAuthorizedFileBoIds is {}", srcAuthorizedFileBoIds);
        // 当前申报记录中尚不存在明细的档案
        Set<Long> newFilesInDb = new HashSet<>(newFileBoIds);
        // Removing files that already have a row in this record leaves the files needing a fresh
        // insert.
        newFilesInDb.removeAll(existedPersonMap.keySet());
        log.info("HCSI_DCLRECORD DclService.updateDclPerson: newFilesInDb is {}", newFilesInDb);
        // addFiles starts as built files without an authorized draft: brand-new files plus files
        // whose existing row is not an authorized draft.
        addFiles = new HashSet<>(newFileBoIds);
        addFiles.removeAll(srcAuthorizedFileBoIds);
        // Files that have a row here but no authorized draft; they are overwritten without the
        // change check below.
        Set<Long> updateFileInDb = new HashSet<>(addFiles);
        updateFileInDb.removeAll(newFilesInDb);
        log.info("HCSI_DCLRECORD DclService.updateDclPerson: updateFileInDb is {}", updateFileInDb);
        // Files with an authorized draft are update candidates; the loop keeps only those whose
        // content differs.
        updateFiles = newFileBoIds.stream().filter(srcAuthorizedFileBoIds::contains).collect(Collectors.toSet());
        // 判断更新的文件档案是否调整了
        Iterator<Long> iterator = updateFiles.iterator();
        while (iterator.hasNext()) {
            Long updateFileId = iterator.next();
            DynamicObject existedPerson = existedPersonMap.get(updateFileId);
            DynamicObject newPerson = personMap.get(updateFileId);
            // 人员明细关键字段是否调整了
            // A difference in a core field, in the type entries or in the base items keeps the
            // file; only a file equal on all three is removed.
            if (isDclPersonDyModified(existedPerson, newPerson)) {
                continue;
            }

            // 比较申报类型
            Map<Long, String> oldTypes = getTypeInfo(existedPerson);
            Map<Long, String> newType = getTypeInfo(newPerson);
            if (!oldTypes.equals(newType)) {
                continue;
            }

            // 比较险种基数
            Map<Long, String> oldBases = getBaseData(existedPerson);
            Map<Long, String> newBases = getBaseData(newPerson);
            if (!oldBases.equals(newBases)) {
                continue;
            }

            // 移除未发生改变的申报明细信息
            iterator.remove();
        }
        log.info("HCSI_DCLRECORD DclService.updateDclPerson: updateFiles is {}", updateFiles);

        // 对于已存在申报明细数据更新就好
        Set<Long> needUpdateFile = new HashSet<>(updateFileInDb);
        needUpdateFile.addAll(updateFiles);
        List<DynamicObject> updateDclPersonDyObjs = new ArrayList<>(needUpdateFile.size());
        for (Long updateFile : needUpdateFile) {
            DynamicObject updateDclPersonDy = personMap.get(updateFile);
            DynamicObject existedDclPersonDy = existedPersonMap.get(updateFile);
            // A file lacking either the built row or the loaded row is skipped.
            if (updateDclPersonDy != null && existedDclPersonDy != null) {
                // The loaded row's primary key is kept because the copy overwrites fields;
                // restoring it makes the save update that row instead of creating another.
                long pkId = existedDclPersonDy.getLong("id");
                // Old type and item entries are cleared first so the row ends with only the
                // entries of the newly built row.
                existedDclPersonDy.getDynamicObjectCollection("entryentitytype").clear();
                existedDclPersonDy.getDynamicObjectCollection("entryentityitem").clear();
                HRDynamicObjectUtils.copy(updateDclPersonDy, existedDclPersonDy);
                existedDclPersonDy.set("id", pkId);
                updateDclPersonDyObjs.add(existedDclPersonDy);
            }
        }
        // Overwritten rows keep their existing ids, so invokeSaveOp maps them back to files
        // through those ids.
        Set<Long> successUpdateFileBoIds = invokeSaveOp(updateDclPersonDyObjs);

        log.info("HCSI_DCLRECORD DclService.updateDclPerson: needUpdateFile is {}", needUpdateFile);

        // 剩余需要进行新增
        dclPersonDys.removeIf(dclPersonDy -> !newFilesInDb.contains(dclPersonDy.getLong("sinsurfile.id")));
        Set<Long> successFileBoIds = invokeSaveOp(dclPersonDys);
        // The union of inserted and updated files becomes authorized, and addFiles and updateFiles
        // are narrowed to files whose save succeeded, which is what recordChangedFiles reports.
        successFileBoIds.addAll(successUpdateFileBoIds);
        authorizedFiles.addAll(successFileBoIds);
        addFiles.retainAll(successFileBoIds);
        updateFiles.retainAll(successFileBoIds);
    }

    /**
     * Insurance item id to base value string from the item entries; used only for equality in
     * updateDclPerson, with the first value winning when an item repeats.
     */
    private static Map<Long, String> getBaseData(DynamicObject existedPerson) {
        DynamicObjectCollection existedEntryEntityItem = existedPerson.getDynamicObjectCollection("entryentityitem");
        return existedEntryEntityItem.stream()
                .collect(Collectors.toMap(entryEntityItem -> entryEntityItem.getLong("insuranceitem.id"),
                        entryEntityItem -> entryEntityItem.getString("numvalue"), (oldVal, newVal) -> oldVal,
                        HashMap::new));
    }

    private static Map<Long, String> getTypeInfo(DynamicObject existedPerson) {
        DynamicObjectCollection existedEntryEntityType = existedPerson.getDynamicObjectCollection("entryentitytype");
        return existedEntryEntityType.stream()
                .collect(Collectors.toMap(entityDy -> entityDy.getLong("insurtype.id"),
                        entityDy -> entityDy.getString("insurtypeprop"), (oldVal, newVal) -> oldVal, HashMap::new));
    }

    /**
     * Saves rows with the local save operation and returns the file BOIDs whose rows were saved.
     * Rows already carry their ids (generated or kept), so the id-to-file map is built before
     * saving and then filtered by the success ids. Example: rows 11→A, 12→B, 13→C with successes
     * {11,13} return {A,C} and log a failed size of 1.
     */
    private Set<Long> invokeSaveOp(List<DynamicObject> dclPersonDys) {
        // A new mutable set is returned because callers add to the result.
        if (dclPersonDys == null || dclPersonDys.isEmpty()) {
            // 不存在需要保存的数据
            return new HashSet<>(16);
        }

        int totalSize = dclPersonDys.size();
        // 申报人员明细ID与档案BOID关系
        Map<Long, Long> dclPersonIdAndFileBoIdMap = dclPersonDys.stream()
                .collect(Collectors.toMap(dclPersonDy -> dclPersonDy.getLong("id"),
                        dclPersonDy -> dclPersonDy.getLong("sinsurfile.id"), (oldVal, newVal) -> oldVal));

        // 调用保存操作保存数据
        OperationResult operationResult = new OperationServiceImpl().localInvokeOperation("save",
                dclPersonDys.toArray(new DynamicObject[0]), getOperateOption());

        // 保存成功的ID
        Set<Long> lastSuccessDclPersonIds = handleOperationResultResult(operationResult);

        // retainAll on the key view removes failed rows from the map itself.
        dclPersonIdAndFileBoIdMap.keySet().retainAll(lastSuccessDclPersonIds);
        // 获取保存成功的数据
        Set<Long> lastSuccessFileBoIds = new HashSet<>(dclPersonIdAndFileBoIdMap.values());
        log.info("HCSI_DCLRECORD DclService.invokeOp: failed size={}, lastSuccessFileBoIds is {}",
                totalSize - lastSuccessDclPersonIds.size(), lastSuccessFileBoIds);
        return new HashSet<>(lastSuccessFileBoIds);
    }

    /**
     * Used by both the save and the delete calls so they run with the same variables.
     */
    private static OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", Boolean.TRUE.toString());
        option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", Boolean.TRUE.toString());
        option.setVariableValue("ignoreinteraction", Boolean.TRUE.toString());
        return option;
    }

    private Set<Long> handleOperationResultResult(OperationResult operationResult) {
        // A null success list counts as empty; each success pk is converted to Long.
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        if (successPkIds == null) {
            successPkIds = Collections.emptyList();
        }
        // Error and validation messages are only logged; callers learn about failures only from
        // ids missing in the returned set.
        List<String> errMsgs = operationResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                .collect(Collectors.toList());
        if (!errMsgs.isEmpty()) {
            log.info("HCSI_DCLRECORD DclService.invokeOp, error info: {}", String.join(",", errMsgs));
        }
        return successPkIds.stream().map(successPkId -> (Long)ObjectConverter.convert(successPkId, Long.class, false))
                .collect(Collectors.toSet());
    }

    /**
     * Coordinates the batches of one record through a distributed lock named after the cache key.
     * Inside the lock this batch subtracts its files from the shared counter; a batch that does
     * not finish records its changed files and progress right away. The finishing batch does
     * deletions, the record update and the mutex release outside the lock, then locks again to
     * clear the counter keys and report, so its deletions are included.
     */
    private void updateResult() {
        String lockKey = "_updateDclPersonProcess_" + cacheKey;
        boolean isCurrRecordFinished = false;
        Set<Long> recordAddedFileBoIds = new HashSet<>(64);
        // 更新前先加锁
        try (DLock lock = DLock.create(lockKey)) {
            // Waits as long as another batch holds the lock, so every batch lowers the counter.
            lock.lock();
            long startTime = System.currentTimeMillis();
            // recordAddedFileBoIds is filled only when this batch brings the counter to zero.
            isCurrRecordFinished = updateFileSize(recordAddedFileBoIds);
            if (!isCurrRecordFinished) {
                recordChangedFiles();
                handleProgress();
                lock.unlock();
            }
            log.info("HCSI_DCLRECORD DclService.updateResult, isFinished={}, cacheKey={}, recordId={}, costTime={}",
                    isCurrRecordFinished, cacheKey, dclRecordCalDTO.getDclRecordId(),
                    System.currentTimeMillis() - startTime);
        }
        if (isCurrRecordFinished) {
            // Runs once all batches' added files are known, so deletions never touch a file any
            // batch inserted or updated.
            updateDclPerson(recordAddedFileBoIds);
            updateLastDclRecord();
            log.info("HCSI_DCLRECORD DclService.releaseCurrRecord: release record successfully.");
            // The record's mutex for this op key is force-released once all batches are done.
            MutexServiceHelper.releaseForce("hcsi_dclrecord", String.valueOf(dclRecordCalDTO.getDclRecordId()),
                    dclRecordCalDTO.getOpKey());
            try (DLock lock = DLock.create(lockKey)) {
                lock.lock();
                long startTime = System.currentTimeMillis();
                IAppCache appCache = AppCache.get(cacheKey);
                // Counter keys are removed after the record has finished.
                appCache.remove(dclRecordCalDTO.getDclRecordId() + "allAddedFileBoIds");
                appCache.remove(dclRecordCalDTO.getDclRecordId() + "fileSize");
                // Called here rather than in the first lock so that deleteFiles, filled by the
                // deletions, is reported.
                recordChangedFiles();
                handleProgress();
                lock.unlock();
                log.info(
                        "HCSI_DCLRECORD DclService.updateResult, isFinished={}, cacheKey={}, recordId={}, costTime={}",
                        isCurrRecordFinished, cacheKey, dclRecordCalDTO.getDclRecordId(),
                        System.currentTimeMillis() - startTime);
            }
        }
    }

    /**
     * Adds this batch's file count to the success total (the fail total for a failed batch) in the
     * cached progress DTO and reports a percentage to the background task. Example: total 1200,
     * cached success 500, batch of 500 gives success 1000 and progress 1000*100/1200 = 83. When
     * success and fail together reach the total, status 2 is set and COMPLETED is sent.
     */
    private void handleProgress() {
        IAppCache appCache = AppCache.get(cacheKey);
        String progressKey = String.format(Locale.ROOT, "DclRecordProgress_%s", this.cacheKey);
        CalTaskProgressInfoDTO calTaskProgressInfo = appCache.get(progressKey, CalTaskProgressInfoDTO.class);
        // Without a cached progress entry nothing is updated or reported.
        if (calTaskProgressInfo == null) {
            log.error("HCSI_DCLRECORD DclService.handleProgress, cacheKey is {}, calTaskProgressInfo is null.", cacheKey);
            return;
        }
        log.info("HCSI_DCLRECORD DclService.handleProgress ========, {}, {}",
                calTaskProgressInfo.getSuccess(), fileBoIds.size());

        // Every file of the batch counts as a success regardless of save results, or as a failure
        // when the batch failed and was rolled back.
        int successNum = batchFailed ? 0 : fileBoIds.size();
        int total = calTaskProgressInfo.getTotal();
        int success = calTaskProgressInfo.getSuccess() + successNum;
        int fail = calTaskProgressInfo.getFail() + (batchFailed ? fileBoIds.size() : 0);

        log.info("HCSI_DCLRECORD DclService.handleProgress cacheSaveKey is {}, total is {}, successNum is {}", cacheKey,
                total, successNum);
        String floatingDclRecordId = appCache.get("floatingDclRecordId", String.class);
        Map<String, Object> params = new HashMap<>(4);
        params.put("cacheKey", cacheKey);
        params.put("successfulDclRecordNum", calTaskProgressInfo.getTaskNum());
        params.put("isDclRecordListView",
                Boolean.TRUE.equals(appCache.get("isUpdateDclPersonList", Boolean.class)));
        // Progress is sent only when a floating task id is cached; a total of 0 reports 100
        // instead of dividing by zero.
        if (HRStringUtils.isNotEmpty(floatingDclRecordId)) {
            try {
                int progress = total == 0 ? 100 : ((success + fail) * 100) / total;
                HRBackgroundTaskHelper.getInstance().feedbackProgress(floatingDclRecordId, progress, "", params);
            } catch (Exception exp) {
                log.error("HCSI_DCLRECORD DclService.handleProgress, HRBackgroundTaskHelper.feedbackProgress error, ", exp);
            }

        }
        // Completion is checked even without a task id; feedback errors are only logged so the
        // cache write below still happens.
        if (total <= success + fail) {
            calTaskProgressInfo.setStatus(2);
            try {
                HRBackgroundTaskHelper.getInstance().feedbackStatus(floatingDclRecordId, "COMPLETED",
                        "", params);
            } catch (Exception exp) {
                log.error("HCSI_DCLRECORD DclService.handleProgress, HRBackgroundTaskHelper.feedbackStatus error, ",
                        exp);
            }
        }
        calTaskProgressInfo.setSuccess(success);
        calTaskProgressInfo.setFail(fail);
        // Written back so the next batch adds its count to this one.
        appCache.put(progressKey, calTaskProgressInfo);
    }

    /**
     * Shared per-record counter of files still to process. Each batch subtracts its file count and
     * merges its added files into the cached set. Example: counter 1200 and batches of 500, 500
     * and 200 leave 700, 200 and 0; only the third returns true and receives the full union. The
     * fileSize entry must already be cached, since a missing value fails when unboxed to int.
     */
    private boolean updateFileSize(Set<Long> addedFileBoIds) {
        IAppCache appCache = AppCache.get(cacheKey);
        int fileSize = appCache.get(dclRecordCalDTO.getDclRecordId() + "fileSize", Integer.class);

        Set<Long> recordAddedFileBoIds = appCache.get(dclRecordCalDTO.getDclRecordId() + "allAddedFileBoIds",
                Set.class);
        // The first batch finds no cached set and starts a new one.
        if (recordAddedFileBoIds == null) {
            recordAddedFileBoIds = new HashSet<>(fileBoIds.size());
        }

        // 减去已经处理完成的档案ID
        fileSize -= fileBoIds.size();
        recordAddedFileBoIds.addAll(allAddedFileBoIds);

        log.info(
                "HCSI_DCLRECORD DclService.releaseCurrRecord, recordId is {}, recordName is {}, file size is {}, fileBoIds size is {}, opKey is {}",
                dclRecordCalDTO.getDclRecordId(), dclRecordCalDTO.getDclRecordName(), fileSize, fileBoIds.size(),
                dclRecordCalDTO.getOpKey());
        // A negative result is clamped to 0 so the stored counter never goes below zero and the
        // batch still counts as finishing.
        if (fileSize <= 0) {
            fileSize = 0;
            addedFileBoIds.addAll(recordAddedFileBoIds);
        }

        // Both values are written back while the lock is held, so the next batch sees this batch's
        // changes.
        appCache.put(dclRecordCalDTO.getDclRecordId() + "allAddedFileBoIds", recordAddedFileBoIds);
        appCache.put(dclRecordCalDTO.getDclRecordId() + "fileSize", fileSize);
        return fileSize == 0;
    }

    /**
     * Deletes this record's authorized draft rows whose files no batch added or updated.
     * deleteFiles first holds the candidate file BOIDs, then is cleared and refilled with only the
     * files whose rows were deleted, which is what recordChangedFiles reports.
     */
    private void updateDclPerson(Set<Long> recordAddedFileBoIds) {
        // 首先需要删除当前申报记录中多余的申报人员信息数据
        Map<Long, Long> fielBoIdAndDclPersonIdMap = getAuthorizedDcLPersonDys(null);
        deleteFiles.addAll(fielBoIdAndDclPersonIdMap.keySet());
        // 排除进行新增或者更新的数据
        deleteFiles.removeAll(recordAddedFileBoIds);
        // Inverted to row id to file BOID so the delete's success ids can be mapped back to files.
        Map<Long, Long> dclPersonIdAndFileBoIdMap = deleteFiles.stream()
                .collect(Collectors.toMap(fielBoIdAndDclPersonIdMap::get, fileBoId -> fileBoId, (oldVal, newVal) -> oldVal));
        if (!dclPersonIdAndFileBoIdMap.isEmpty()) {
            List<Long> dclPersonIds = new ArrayList<>(dclPersonIdAndFileBoIdMap.keySet());
            // Deletes run in chunks of at most 500 row ids.
            List<List<Long>> dclPersonIdsList = SITListUtil.split(dclPersonIds, SPLIT_SIZE);
            deleteFiles.clear();
            for (List<Long> subDclPersonIds : dclPersonIdsList) {
                // 删除申报人员明细
                OperationResult operationResult = new OperationServiceImpl().localInvokeOperation(
                        "delete", "hcsi_dclperson", subDclPersonIds.toArray(),
                        getOperateOption());
                Set<Long> lastSuccessDclPersonIds = handleOperationResultResult(operationResult);
                lastSuccessDclPersonIds.forEach(dclPersonId -> deleteFiles.add(dclPersonIdAndFileBoIdMap.get(dclPersonId)));
            }
        }
    }

    private void recordChangedFiles() {
        // 记录实际发生变更的档案版本ID
        IAppCache appCache = AppCache.get(cacheKey);
        // Runs only when isUpdateDclPersonList is true in the cache. Each file BOID is mapped to
        // its version valid at the current period end; files without such a version drop out of
        // the cached lists.
        if (Boolean.TRUE.equals(appCache.get("isUpdateDclPersonList", Boolean.class))) {
            Set<Long> sumFileBoIds = new HashSet<>(addFiles);
            sumFileBoIds.addAll(updateFiles);
            sumFileBoIds.addAll(deleteFiles);
            List<DynamicObject> currPeriodFileVDys =
                    getSinsurFileVDys(sumFileBoIds, "id,boid", dclRecordCalDTO.getPeriodEndDate());
            Map<Long, Long> fileBoIdAndFileVIdMap = currPeriodFileVDys.stream()
                    .collect(Collectors.toMap(fileDy -> fileDy.getLong("boid"), fileDy -> fileDy.getLong("id"),
                            (oldVal, newVal) -> oldVal));
            cacheFileVIds(appCache, addFiles, "addFiles", fileBoIdAndFileVIdMap);
            cacheFileVIds(appCache, updateFiles, "updateFiles", fileBoIdAndFileVIdMap);
            cacheFileVIds(appCache, deleteFiles, "deleteFiles", fileBoIdAndFileVIdMap);
        }
    }

    /**
     * Merges version ids into the set stored under the given key (addFiles, updateFiles or
     * deleteFiles); this parameter shadows the cacheKey field. The stored set is read, extended
     * and written back, so it accumulates across batches; null or empty input leaves the cache
     * untouched.
     */
    private void cacheFileVIds(IAppCache appCache, Collection<Long> fileBoIds, String cacheKey,
            Map<Long, Long> fileBoIdAndFileVIdMap) {
        if (fileBoIds != null && fileBoIds.size() > 0) {
            List<Long> addFileVIds = fileBoIds.stream().map(fileBoIdAndFileVIdMap::get).filter(Objects::nonNull)
                    .collect(Collectors.toList());
            Set<Long> cacheFileVIds = appCache.get(cacheKey, Set.class);
            if (cacheFileVIds == null) {
                cacheFileVIds = new HashSet<>(64);
            }
            cacheFileVIds.addAll(addFileVIds);
            appCache.put(cacheKey, cacheFileVIds);
        }
    }

    // 需要生成申报明细的档案BOID
    protected Set<Long> modifyFileBoIds = new LinkedHashSet<>(SPLIT_SIZE);
    /**
     * Rows built in this batch. They are built only for file BOIDs in modifyFileBoIds, which
     * starts empty, so filterFileBoIds or an override must fill it first or no rows result; in
     * update mode this list is narrowed to rows to insert.
     */
    protected List<DynamicObject> dclPersonDys = new ArrayList<>();

    /**
     * File BOID to insurance type id to insured base rows effective at the period end; queried in
     * packageDclPersonDys only when not already set.
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId;
    /**
     * Filled in file order by queryFileInfoAndDclPersonInfo and used to fetch trial period data;
     * employeeIds serves credentials and employment relations.
     */
    private List<Long> assignmentIds = new ArrayList<>(SPLIT_SIZE);
    private List<Long> employeeIds = new ArrayList<>(SPLIT_SIZE);
    /**
     * Fields compared by isDclPersonDyModified; only the file version reference is listed.
     */
    private static List<String> coreFields = new ArrayList<>(10);
    static {
        coreFields.add("sinsurfilev");
    }

    /**
     * 查询档案信息及已申报的人员明细
     */
    private void queryFileInfoAndDclPersonInfo() {
        // Reads each file's version valid at the current period end into a FileInfoDTO, then adds
        // status and version id from the version valid at the previous period end. After that it
        // loads declared rows of other records for these files together with those records'
        // insurance types.
        String selectFields = "id,number,boid"
                + ",employee.id,employee.empnumber,employee.name,assignment.id,sinsurstatus,bsed,bsled,welfarepayer.id,sinsurstd.id";
        List<DynamicObject> currPeriodFileVDys = getSinsurFileVDys(fileBoIds, selectFields,
                dclRecordCalDTO.getPeriodEndDate());

        for (DynamicObject currPeriodFileVDy : currPeriodFileVDys) {
            long boid = currPeriodFileVDy.getLong("boid");
            long assignmentId = currPeriodFileVDy.getLong("assignment.id");
            long employeeId = currPeriodFileVDy.getLong("employee.id");
            FileInfoDTO dto = new FileInfoDTO();
            dto.setBoId(boid);
            dto.setCurrEmployeeId(employeeId);
            dto.setCurrFileVNumber(currPeriodFileVDy.getString("number"));
            dto.setAssignmentId(assignmentId);
            dto.setCurrFileStatus(currPeriodFileVDy.getString("sinsurstatus"));
            dto.setCurrFileVId(currPeriodFileVDy.getLong("id"));
            assignmentIds.add(assignmentId);
            employeeIds.add(employeeId);
            dto.setCurrCompanyId(currPeriodFileVDy.getLong("welfarepayer.id"));
            dto.setName(currPeriodFileVDy.getString("employee.name"));
            dto.setEmpnumber(currPeriodFileVDy.getString("employee.empnumber"));
            dto.setStandardBoId(currPeriodFileVDy.getLong("sinsurstd.id"));
            fileInfoDTOMap.put(boid, dto);
        }

        selectFields = "id,boid,sinsurstatus,bsed,bsled";
        List<DynamicObject> lastPeriodFileVDys = getSinsurFileVDys(fileBoIds, selectFields,
                dclRecordCalDTO.getLastPeriodEndDate());
        for (DynamicObject lastPeriodFileVDy : lastPeriodFileVDys) {
            long boid = lastPeriodFileVDy.getLong("boid");
            FileInfoDTO dto = fileInfoDTOMap.get(boid);
            // Previous-period data is attached only to files already found for the current period.
            if (dto != null) {
                dto.setLastFileStatus(lastPeriodFileVDy.getString("sinsurstatus"));
                dto.setLastFileVId(lastPeriodFileVDy.getLong("id"));
            }
        }

        String selectProps = "id,sinsurfile.id,dclrecord.id" + ",dclrecord.modifytype";
        List<DynamicObject> dclPersonDys = getDclPersonDys(fileBoIds, Optional.empty(), selectProps);
        // Rows of other records in the current period with dclstatus A, grouped by file and then
        // by the owning record's modify type.
        dclPersonDysGroupByFileBoIdAndModifyType = dclPersonDys.stream()
                .collect(Collectors.groupingBy(dclPersonDy -> dclPersonDy.getLong("sinsurfile.id"),
                        Collectors.groupingBy(dclPersonDy -> dclPersonDy.getString("dclrecord.modifytype"))));
        Set<Long> dclrecordIds = dclPersonDys.stream().map(dclPersonDy -> dclPersonDy.getLong("dclrecord.id"))
                .collect(Collectors.toSet());
        // The owning records' insurance types are kept for checkInsurTypesSame.
        dclRecordIdAndRefInsurTypes = getDclRecordIdAndRefInsurTypes(dclrecordIds);
    }

    /**
     * 查询当前期间其他申报记录中已申报的人员明细
     */
    protected List<DynamicObject> getDclPersonDys(Collection<Long> currFileBoIds, Optional<String> modifyTypeOp,
            String selectProps) {
        // Returns declared (A) rows of the current period for the given files from records other
        // than the current one, optionally limited to one modify type; never null.
        QFilter filter = new QFilter("sinsurfile", "in", currFileBoIds);
        filter.and("sinsurperiod", "=", dclRecordCalDTO.getCurrPeriodId());
        filter.and("dclstatus", "=", "A");
        modifyTypeOp.ifPresent(modifyType -> filter.and("dclrecord.modifytype", "=", modifyType));
        // 排除当前申报记录
        filter.and("dclrecord", "!=", dclRecordCalDTO.getDclRecordId());
        List<DynamicObject> dclPersonDys = DclServiceHelper.DCL_PERSON_HELPER.queryOriginalCollection(selectProps,
                filter.toArray());
        return getValidDys(dclPersonDys);
    }

    private Map<Long, Set<Long>> getDclRecordIdAndRefInsurTypes(Set<Long> dclrecordIds) {
        DynamicObject[] dclRecordDys = DclServiceHelper.DCL_RECODE_HELPER.query("id,insurtypemul",
                new QFilter("id", "in", dclrecordIds).toArray());
        // No records found gives an immutable empty map; lookups then fall back to empty sets.
        if (dclRecordDys == null || dclRecordDys.length == 0) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> currDclRecordIdAndRefInsurTypes = new HashMap<>(dclRecordDys.length);
        for (DynamicObject dclRecordDy : dclRecordDys) {
            // Insurance type ids come from the multi-select basedata entries.
            Set<Long> sinsurTypeIds = dclRecordDy.getDynamicObjectCollection("insurtypemul").stream()
                    .map(baseDy -> baseDy.getLong("fbasedataid.id")).collect(Collectors.toSet());
            currDclRecordIdAndRefInsurTypes.put(dclRecordDy.getLong("id"), sinsurTypeIds);
        }
        return currDclRecordIdAndRefInsurTypes;
    }

    /**
     * 判断明细所属的申报记录中是否存在与当前申报记录险种组合一致的记录
     *
     * @return true：一致
     */
    protected boolean checkInsurTypesSame(List<DynamicObject> dclPersonDys) {
        // Returns true only if some owning record's insurance type set equals the current record's
        // exactly; a subset or superset does not match, and records missing from the map count as
        // an empty set. Example: current {1,2} with owners {1,2} and {1} gives true.
        if (dclPersonDys == null || dclPersonDys.isEmpty()) {
            return false;
        }
        // 明细所属的申报记录
        Set<Long> dclrecordIds = dclPersonDys.stream().map(dclPersonDy -> dclPersonDy.getLong("dclrecord.id"))
                .collect(Collectors.toSet());
        // 当前申报记录的险种组合
        Set<Long> insurTypes = new HashSet<>(dclRecordCalDTO.getInsurTypes());
        for (Long dclRecordId : dclrecordIds) {
            Set<Long> sinsurTypeIdsInRecord = dclRecordIdAndRefInsurTypes.getOrDefault(dclRecordId, Collections.emptySet());
            if (sinsurTypeIdsInRecord.equals(insurTypes)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row key insurance type id, column key property id (the values of siBaseAttrKeyAndIdBiMap),
     * value insurance item id.
     */
    protected Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable;
    // 需要删除明细的档案BOID
    protected Set<Long> deleteFiles = new NullableConcurrentHashSet<>(64);
    /**
     * addFiles and updateFiles end up as files whose rows were saved; all four sets feed
     * recordChangedFiles, and authorizedFiles limits which files' items reach the record in
     * updateLastDclRecord.
     */
    protected Set<Long> addFiles = new NullableConcurrentHashSet<>(64);
    protected Set<Long> updateFiles = new NullableConcurrentHashSet<>(64);
    protected Set<Long> authorizedFiles = new NullableConcurrentHashSet<>(64);
    /**
     * File BOID to the insurance item ids for which packageDclPersonDys wrote a non-empty base
     * value.
     */
    protected Map<Long, Set<Long>> fileBoIdAndInsuranceItemIdsMap = new NullableConcurrentHashMap<>(64, true);

    /**
     * Operation key whose data permission rules decide which draft rows count as authorized.
     */
    protected static final String DONOTHING_UPDATE_PERSON_OP = "donothing_update_person_save";
    /**
     * Base attribute property name to property id; the names are selected from base rows and read
     * as row properties.
     */
    protected BiMap<String, Long> siBaseAttrKeyAndIdBiMap;

    /**
     * Returns file versions whose bsed..bsled range contains the date (both ends inclusive),
     * limited to history versions and datastatus 1, 0 or 2, ordered by boid; never null.
     */
    private List<DynamicObject> getSinsurFileVDys(Collection<Long> fileBoIds, String selectFields, Date periodEndDate) {
        QFilter filter = new QFilter("boid", "in", fileBoIds);
        // 期末日期有效的档案版本
        filter.and(getLatestHistoryFilter(periodEndDate));
        DynamicObjectCollection fileVDys = DclServiceHelper.SINSUR_FILE_HELPER.queryOriginalCollection(selectFields,
                filter.toArray(), "boid" + " asc");
        return getValidDys(fileVDys);
    }

    /**
     * 查询投保信息
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> queryBaseInfo(Collection<Long> fileBoIds, Date endDate) {
        // Only insured base rows whose startdate..enddate range contains endDate are read.
        QFilter filter = new QFilter("sinsurfile", "in", fileBoIds);
        filter.and("insured", "=", Boolean.TRUE);
        filter.and(getLatestTimeFilter(endDate));
        String selectFields = "id,sinsurfile.id,welfaretype.id";
        // Every base attribute name is added to the selected fields so packageDclPersonDys can
        // read item values from the rows.
        if (!siBaseAttrKeyAndIdBiMap.isEmpty()) {
            selectFields += ("," + siBaseAttrKeyAndIdBiMap.keySet().stream().collect(Collectors.joining(",")));
        }
        DynamicObjectCollection baseInfoDys = DclServiceHelper.SINSUR_BASE_HELPER.queryOriginalCollection(selectFields,
                filter.toArray());
        if (baseInfoDys == null) {
            return Collections.emptyMap();
        }
        // Grouped by file and then by welfare type id; several rows for one type are all kept.
        return baseInfoDys.stream().collect(Collectors.groupingBy(baseInfoDy -> baseInfoDy.getLong("sinsurfile.id"),
                Collectors.groupingBy(baseInfoDy -> baseInfoDy.getLong("welfaretype.id"))));
    }

    /**
     * 根据档案boIds以及险种获取参保（或未参保）的档案ID集合
     */
    protected Collection<Long> queryFileBoIdFromBase(Collection<Long> fileBoIds, Collection<Long> insurTypeIds,
            Date endDate, Boolean insured) {
        // Null or empty input is returned as is. The query always finds the insured files for the
        // given types; for insured=false the result is the given files minus those. Example: files
        // {1,2,3} with {2} insured give {2}, or {1,3} for false.
        if (fileBoIds == null || fileBoIds.isEmpty()) {
            return fileBoIds;
        }
        QFilter filter = new QFilter("sinsurfile", "in", fileBoIds);
        filter.and("welfaretype.id", "in", insurTypeIds);
        filter.and("insured", "=", Boolean.TRUE);
        filter.and(getLatestTimeFilter(endDate));
        DynamicObjectCollection baseInfoDys = DclServiceHelper.SINSUR_BASE_HELPER.queryOriginalCollection("sinsurfile.id",
                filter.toArray());
        if (baseInfoDys == null) {
            return Collections.emptySet();
        }
        Set<Long> insuredFileBoIds = baseInfoDys.stream()
                .map(baseInfoDy -> baseInfoDy.getLong("sinsurfile.id"))
                .collect(Collectors.toSet());
        Set<Long> matchedFileBoIds;
        if (insured) {
            matchedFileBoIds = insuredFileBoIds;
        } else {
            matchedFileBoIds = new HashSet<>(fileBoIds);
            matchedFileBoIds.removeAll(insuredFileBoIds);
        }
        return matchedFileBoIds;
    }


    private QFilter getLatestHistoryFilter(Date periodEndDate) {
        QFilter filter = new QFilter("bsed", "<=", periodEndDate);
        filter.and("bsled", ">=", periodEndDate);

        BaseDataHisHelper.addHisVerFilter(filter);
        addEffectFilter(filter);
        return filter;
    }

    /**
     * Both ends of the startdate..enddate range are inclusive.
     */
    private QFilter getLatestTimeFilter(Date periodEndDate) {
        QFilter filter = new QFilter("startdate", "<=", periodEndDate);
        filter.and("enddate", ">=", periodEndDate);
        return filter;
    }

    /**
     * 查询人员证件信息
     */
    private List<DynamicObject> getPercreDys(List<Long> currEmployeeIds) {
        return HrPersonInfoHelper.getPercreInfoByEmployeeId(currEmployeeIds,
                "id,employee.id,credentialstype.id,number");
    }

    private List<DynamicObject> getTrialPeriodDys(List<Long> currAssignmentIds) {
        return HrPersonInfoHelper.getTrialPeriodSnaptDetInfoByAssignmentId(currAssignmentIds,
                "id,assignment.id,empstage.id");
    }

    private List<DynamicObject> getEmpentrelDys(Collection<Long> currEmployeeIds, Date periodEndDate) {
        return HrPersonInfoHelper.getEmpentrelSnaptDetInfoByEmployeeId(currEmployeeIds, "id,employee.id",
                periodEndDate);
    }

    /**
     * 将所有档案ID的档案都遍历一次生成相应的申报明细数据
     */
    private void packageDclPersonDys() {
        // Each lookup below is keyed by employee or assignment id, with the first row winning on
        // duplicates.
        List<DynamicObject> percreDys = getPercreDys(employeeIds);
        Map<Long, DynamicObject> percreGroupByPersonId = percreDys.stream()
                .collect(Collectors.toMap(entityDy -> entityDy.getLong("employee.id"), entityDy -> entityDy,
                        (oldVal, newVal) -> oldVal));

        List<DynamicObject> trialPeriodDys = getTrialPeriodDys(assignmentIds);
        Map<Long, DynamicObject> trialPeriodGroupByAssignmentId = trialPeriodDys.stream()
                .collect(Collectors.toMap(entityDy -> entityDy.getLong("assignment.id"), entityDy -> entityDy,
                        (oldVal, newVal) -> oldVal));

        List<DynamicObject> empEntrelDys = getEmpentrelDys(employeeIds, dclRecordCalDTO.getPeriodEndDate());
        Map<Long, DynamicObject> empEntrelDysGroupByEmployeeId = empEntrelDys.stream()
                .collect(Collectors.toMap(entityDy -> entityDy.getLong("employee.id"), entityDy -> entityDy,
                        (oldVal, newVal) -> oldVal));

        // 先根据档案boid批量获取基数信息
        if (currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId == null) {
            // Skipped when the map is already set, so an earlier query result is reused.
            currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(modifyFileBoIds,
                    dclRecordCalDTO.getPeriodEndDate());
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hcsi_dclperson");
        EntityType typeEntityType = dataEntityType.getAllEntities().get("entryentitytype");
        EntityType itemEntityType = dataEntityType.getAllEntities().get("entryentityitem");

        // One id per file in modifyFileBoIds; the index advances only for files that get a row, so
        // skipped files leave unused ids at the end.
        long[] dclPersonIds = DB.genLongIds("hcsi_dclperson", modifyFileBoIds.size());
        // 遍历所有人产生一条记录
        int i = 0;
        for (Long modifyFileBoId : modifyFileBoIds) {
            FileInfoDTO dto = fileInfoDTOMap.get(modifyFileBoId);
            if (dto == null) {
                continue;
            }
            Long assignmentId = dto.getAssignmentId();
            Long employeeId = dto.getCurrEmployeeId();

            DynamicObject dclPersonDy = (DynamicObject)dataEntityType.createInstance();
            dclPersonDy.set("id", dclPersonIds[i++]);
            dclPersonDy.set("sinsurfilev_id", dto.getCurrFileVId());
            dclPersonDy.set("billno", dto.getCurrFileVNumber());
            dclPersonDy.set("billstatus", "A");
            dclPersonDy.set("sinsurfile_id", modifyFileBoId);

            dclPersonDy.set("employee_id", dto.getCurrEmployeeId());
            dclPersonDy.set("namedb", dto.getName());
            dclPersonDy.set("empnumberdb", dto.getEmpnumber());
            dclPersonDy.set("sinsurperiod_id", dclRecordCalDTO.getCurrPeriodId());
            dclPersonDy.set("insuredcompany_id", dclRecordCalDTO.getCompanyId());

            dclPersonDy.set("org_id", dclRecordCalDTO.getOrgId());
            // 获取当前人员的证件信息
            DynamicObject percreDy = percreGroupByPersonId.get(employeeId);
            if (percreDy != null) {
                dclPersonDy.set("credentialstype_id", percreDy.getLong("credentialstype.id"));
                dclPersonDy.set("percrenum", percreDy.getString("number"));
            }
            // 获取当前人员的任职受雇信息
            DynamicObject empEntrelDy = empEntrelDysGroupByEmployeeId.get(employeeId);
            if (empEntrelDy != null) {
                dclPersonDy.set("empentrelv_id", empEntrelDy.getLong("id"));
            }
            DynamicObject trialPeriodDy = trialPeriodGroupByAssignmentId.get(assignmentId);
            if (trialPeriodDy != null) {
                dclPersonDy.set("trialperiodv_id", trialPeriodDy.getLong("id"));
            }
            dclPersonDy.set("dclrecord_id", dclRecordCalDTO.getDclRecordId());
            // New rows get dclstatus C, the status getAuthorizedDcLPersonDys treats as draft.
            dclPersonDy.set("dclstatus", "C");

            // The item id set is created for every built file, even one with no base values.
            Set<Long> insuranceItemIds = fileBoIdAndInsuranceItemIdsMap.computeIfAbsent(modifyFileBoId,
                    key -> new HashSet<>(16));
            Map<Long, List<DynamicObject>> currPeriodBaseInfosVDyGroupByInsurTypeId =
                    currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.get(modifyFileBoId);
            // 动态关联所有险种基数信息
            if (currPeriodBaseInfosVDyGroupByInsurTypeId != null) {
                // Item seq restarts at 1 for each row and counts across all insurance types and
                // base rows of the file.
                AtomicInteger seq = new AtomicInteger(1);
                DynamicObjectCollection itemEntryEntity = dclPersonDy.getDynamicObjectCollection("entryentityitem");
                currPeriodBaseInfosVDyGroupByInsurTypeId.forEach((insurTypeId, baseList) -> baseList.forEach(base -> {
                    DataEntityPropertyCollection properties = base.getDynamicObjectType().getProperties();
                    for (Map.Entry<String, Long> attrEntry : siBaseAttrKeyAndIdBiMap.entrySet()) {
                        Long insurItemId = insurTypeIdPropIdAndItemIdTable.get(insurTypeId, attrEntry.getValue());
                        // An item is written only when the table has an item for this type and
                        // property and the base row has that property with a non-empty value.
                        if (insurItemId == null || !properties.containsKey(attrEntry.getKey())) {
                            continue;
                        }
                        DynamicObject itemEntity = (DynamicObject)itemEntityType.createInstance();
                        itemEntity.set("seq", seq.getAndIncrement());
                        String baseVal = base.getString(attrEntry.getKey());
                        if (HRStringUtils.isEmpty(baseVal)) {
                            continue;
                        }
                        itemEntity.set("insuranceitem_id", insurItemId);
                        itemEntity.set("numvalue", baseVal);
                        itemEntryEntity.add(itemEntity);
                        insuranceItemIds.add(insurItemId);
                    }
                }));
            }

            DynamicObjectCollection typeEntryEntity = dclPersonDy.getDynamicObjectCollection("entryentitytype");
            // Type entries are left to genTypeEntryColl, which does nothing here unless
            // overridden.
            genTypeEntryColl(typeEntityType, modifyFileBoId, typeEntryEntity);

            dclPersonDys.add(dclPersonDy);
        }
        // Loads referenced objects for the id fields set above, so paths such as sinsurfile.id and
        // the sinsurfilev reference can be read from these rows later.
        BusinessDataServiceHelper.loadRefence(dclPersonDys.toArray(new DynamicObject[0]), dataEntityType);
    }

    private void addEffectFilter(QFilter filter) {
        // Shared by the file version query: keeps data status 1, 0 or 2.
        filter.and("datastatus", "in", Arrays.asList("1", "0", "2"));
    }

    /**
     * Processes the "entryentitytype" entry entity type. This method is used to handle the type entry collection for a dynamic
     * object.
     *
     * @param entityType The type entity representing the "entryentitytype" entry entity type.
     * @param fileId The file ID.
     * @param typeEntryEntity The dynamic object collection representing the type entry collection.
     */
    protected void genTypeEntryColl(EntityType entityType, Long fileId,
                                       DynamicObjectCollection typeEntryEntity) {
        // 由子类实现
    }

    /**
     * 构建分录行数据
     */
    protected void initTypeEntry(EntityType entityType, DynamicObjectCollection typeEntryEntity,
            Set<Long> increaseTypeIds, String dclTypeProp) {
        // Appends one type entry per insurance type with the same type property, numbered from 1
        // in the set's iteration order; entries already present are kept and not counted.
        int seq = 1;
        for (Long insurTypeId : increaseTypeIds) {
            DynamicObject typeEntry = (DynamicObject)entityType.createInstance();
            typeEntry.set("seq", seq);
            typeEntry.set("insurtypeprop", dclTypeProp);
            typeEntry.set("insurtype_id", insurTypeId);
            typeEntryEntity.add(typeEntry);
            seq++;
        }
    }

    /**
     * 过滤档案ID
     */
    public void filterFileBoIds() {
    }

    /**
     * 判断人员明细关键字段是否发生变化
     */
    private boolean isDclPersonDyModified(DynamicObject existedPerson, DynamicObject newPerson) {
        boolean isChanged = false;
        for (String coreField : coreFields) {
            Object oldValue = getFiledValue(existedPerson, coreField);
            Object newValue = getFiledValue(newPerson, coreField);
            // Values compare as strings, references by id; two nulls are equal, and null against a
            // value counts as a change.
            isChanged = oldValue != null && !oldValue.equals(newValue) || oldValue == null && newValue != null;
            if (isChanged) {
                break;
            }
        }
        return isChanged;
    }

    private String getFiledValue(DynamicObject personDy, String coreField) {
        // A referenced object is reduced to its id, and any other value becomes its string form,
        // so loaded and built rows compare alike.
        Object value = personDy.get(coreField);
        // 基础资料取其ID比较
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getString("id");
        }
        if (value != null) {
            value = String.valueOf(value);
        }
        return (String)value;
    }

    protected List<DynamicObject> getValidDys(List<DynamicObject> entityDys) {
        if (entityDys == null) {
            // Null becomes an immutable empty list, so callers must not add to the result.
            entityDys = Collections.emptyList();
        }
        return entityDys;
    }

    /**
     * 更新申报记录的申报状态、人数以及险种项目
     */
    private void updateLastDclRecord() {
        // Recounts all rows of the record and the declared (A) ones, derives the status, and adds
        // insurance items of authorized files that the record does not list yet; listed items are
        // never removed.
        DynamicObject dclRecordDy = DclServiceHelper.DCL_RECODE_HELPER.loadOne("dclstatus,personcount,mulinsuranceitem",
                dclRecordCalDTO.getDclRecordId());
        QFilter filter = new QFilter("dclrecord", "=", dclRecordCalDTO.getDclRecordId());
        int dclPersonCount = DclServiceHelper.DCL_PERSON_HELPER.count("hcsi_dclperson", filter.toArray());
        filter.and("dclstatus", "=", "A");
        int declaredPersonSize = DclServiceHelper.DCL_PERSON_HELPER.count("hcsi_dclperson", filter.toArray());
        String dclStatus = getDclStatus(dclPersonCount, declaredPersonSize);
        dclRecordDy.set("dclstatus", dclStatus);
        dclRecordDy.set("personcount", dclPersonCount);
        // Only this instance's files that were saved successfully contribute items.
        fileBoIdAndInsuranceItemIdsMap.keySet().retainAll(authorizedFiles);
        Set<Long> lastInsuranceItemIds = fileBoIdAndInsuranceItemIdsMap.values().stream().flatMap(Collection::stream)
                .collect(Collectors.toSet());
        DynamicObjectCollection mulInsurItemDyColl = dclRecordDy.getDynamicObjectCollection("mulinsuranceitem");
        Set<Long> existedInsuranceItemIds = mulInsurItemDyColl.stream()
                .map(mulInsurItemDy -> mulInsurItemDy.getLong("fbasedataid_id")).collect(Collectors.toSet());
        // 只追加尚未存在的险种项目
        lastInsuranceItemIds.removeAll(existedInsuranceItemIds);
        lastInsuranceItemIds.forEach(insuranceItemId -> mulInsurItemDyColl.addNew()
                .set("fbasedataid_id", insuranceItemId));
        DclServiceHelper.DCL_RECODE_HELPER.updateOne(dclRecordDy);
    }

    /**
     * E for no rows, A when all are declared, B for some, C for none. Example: 10 rows with 4
     * declared gives B.
     */
    private String getDclStatus(int dclPersonCount, int declaredPersonSize) {
        String dclStatus = "E";
        if (dclPersonCount == 0) {
            dclStatus = "E";
        } else if (declaredPersonSize == dclPersonCount) {
            dclStatus = "A";
        } else if (declaredPersonSize > 0 && declaredPersonSize < dclPersonCount) {
            dclStatus = "B";
        } else if (declaredPersonSize == 0 && dclPersonCount > 0) {
            dclStatus = "C";
        }
        return dclStatus;
    }

    /**
     * Full rows of the current record for the given files; the first row per file wins.
     */
    private Map<Long, DynamicObject> getExistedPersonMap(Set<Long> newFileBoIds) {
        QFilter filter = new QFilter("dclrecord", "=", dclRecordCalDTO.getDclRecordId());
        filter.and("sinsurfile.id", "in", newFileBoIds);
        DynamicObject[] sumDclPersonDys = DclServiceHelper.DCL_PERSON_HELPER.loadDynamicObjectArray(filter.toArray());
        return Arrays.stream(sumDclPersonDys)
                .collect(Collectors.toMap(entityDy -> entityDy.getLong("sinsurfile.id"), entityDy -> entityDy,
                        (oldVal, newVal) -> oldVal));
    }

    /**
     * 查询当前申报记录中有权限的草稿明细，返回档案BOID与明细ID的关系
     */
    private Map<Long, Long> getAuthorizedDcLPersonDys(Set<Long> newFileBoIds) {
        // null means the whole record. Draft rows are filtered by the permission rules for the
        // donothing op; null rules give an empty map, so nothing counts as authorized. Rows are
        // read in partitions, and a later row for the same file replaces an earlier one.
        int capacity = newFileBoIds != null ? newFileBoIds.size() : 64;
        Map<Long, Long> fielBoIdAndDclPersonIdMap = new HashMap<>(capacity);
        QFilter filter = new QFilter("dclrecord", "=", dclRecordCalDTO.getDclRecordId());
        filter.and("dclstatus", "=", "C");
        if (newFileBoIds != null) {
            filter.and("sinsurfile.id", "in", newFileBoIds);
        }
        List<QFilter> authorizedDataRuleQFilters = SITPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(
                "2AXKDRPJUQ77", "hcsi_dclperson", DONOTHING_UPDATE_PERSON_OP);
        if (authorizedDataRuleQFilters == null) {
            return new HashMap<>(0);
        }
        authorizedDataRuleQFilters.forEach(filter::and);
        IDataHandelPartitionService.queryBigDataAndHandelBiz("hcsi_dclperson", filter, "id,sinsurfile", null,
                (innerDataSet, size, extMap) -> innerDataSet.forEach(waitDealRow ->
                        fielBoIdAndDclPersonIdMap.put(waitDealRow.getLong("sinsurfile"), waitDealRow.getLong("id"))));
        log.info("HCSI_DCLRECORD DclService.updateDclPerson: authorizedFileBoIds is {}",
                fielBoIdAndDclPersonIdMap.keySet());
        return fielBoIdAndDclPersonIdMap;
    }

    protected Map<Long, List<DynamicObject>> getSiBaseInfoGroupByInsurProp(Collection<DynamicObject> siBaseInfoVDys) {
        // Null input gives an empty map; otherwise every base property id maps to a list holding
        // every given row.
        if (siBaseInfoVDys == null) {
            return new HashMap<>(0);
        }
        Map<Long, List<DynamicObject>> siBaseInfoGroupByInsurProp = new HashMap<>(siBaseInfoVDys.size());
        for (DynamicObject currPeriodBaseInfoVDy : siBaseInfoVDys) {
            siBaseAttrKeyAndIdBiMap.values()
                    .forEach(insurPropId -> siBaseInfoGroupByInsurProp.computeIfAbsent(insurPropId,
                            key -> new ArrayList<>(10)).add(currPeriodBaseInfoVDy));
        }
        return siBaseInfoGroupByInsurProp;
    }

    protected String getSiBaseValByProp(DynamicObject siBaseInfoVDy, Long insurPropId) {
        if (siBaseInfoVDy != null) {
            // Resolves the property id to its attribute name through the inverse bimap; returns
            // null for a null row or a row without that property.
            String propKey = siBaseAttrKeyAndIdBiMap.inverse().get(insurPropId);
            if (siBaseInfoVDy.getDynamicObjectType().getProperties().containsKey(propKey)) {
                return siBaseInfoVDy.getString(propKey);
            }
        }
        return null;
    }

}
