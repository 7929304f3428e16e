/*
 * Runs the social insurance declaration calculation for one declaration record. It reads the
 * record DTO and a Base64-serialized list of file BO ids from an app cache, then splits the ids
 * into chunks. Each chunk runs as its own DclThread on the social calculation thread pool, and the
 * calling thread waits on a latch. Every worker shares one lookup table of insurance item ids,
 * built once before dispatch. With no ids, a single DclThread runs on the calling thread with an
 * empty list and an empty table. Failures inside the try block, including an interrupted wait, are
 * only logged and never leave cal().
 */
package kd.sit.sitcs.business.sinsur.dcl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.util.TraceIdUtil;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitcs.business.sinsur.thread.DclThread;

/**
 * className:DclMultiThreadService
 * description: 社保申报明细多线程服务
 *
 */
public class DclMultiThreadService {
    private static final Log log = LogFactory.getLog(DclMultiThreadService.class);
    private String cacheKey;
    private String batchId;
    private Long dclRecordId;
    /**
     * Chunk size handed to SITListUtil.split; the latch count and the number of DclThread tasks
     * both equal the number of chunks that split returns.
     */
    private static final int SPLIT_SIZE = 500;

    /**
     * cacheKey names the app cache; dclRecordId (as a string) is the cache key of the record DTO
     * and batchId the cache key of the serialized file id list.
     */
    public DclMultiThreadService(String cacheKey, String batchId, Long dclRecordId) {
        this.cacheKey = cacheKey;
        this.batchId = batchId;
        this.dclRecordId = dclRecordId;
    }

    public void cal() {
        IAppCache appCache = AppCache.get(cacheKey);
        DclRecordCalDTO dclRecordCalDTO = appCache.get(String.valueOf(dclRecordId), DclRecordCalDTO.class);
        List<Long> fileBoIds = (List<Long>) SerializationUtils.deSerializeFromBase64(appCache.get(batchId, String.class));
        log.error("HCSI_DCLRECORD DclMultiThreadService.call: recordId={}, fileBoIds size={}.", dclRecordCalDTO.getDclRecordId(), fileBoIds == null ? "empty" : fileBoIds.size());
        Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable = null;
        try {
            if (fileBoIds != null && !fileBoIds.isEmpty()) {
                insurTypeIdPropIdAndItemIdTable = getInsurTypeIdPropIdAndItemIdTable();
                List<List<Long>> subFileBoIds = SITListUtil.split(fileBoIds, SPLIT_SIZE);
                // Sized to the chunk count so await returns true only after every submitted task
                // has counted down once its call() ended, also when the call threw.
                CountDownLatch countDownLatch = new CountDownLatch(subFileBoIds.size());
                List<String> traceIds = new ArrayList<>(subFileBoIds.size());
                for (List<Long> insuredFileBoIds : subFileBoIds) {
                    String traceId = TraceIdUtil.createTraceIdString();
                    traceIds.add(traceId);
                    // RequestContext.get() is read here on the submitting thread and handed to the
                    // worker, so every chunk runs with the caller's context; the trace id is kept
                    // for the end-of-run log.
                    DclThread calThread = new DclThread(cacheKey, batchId, dclRecordCalDTO, insuredFileBoIds, RequestContext.get(), insurTypeIdPropIdAndItemIdTable, traceId);
                    SITThreadPoolFactory.getSocialCalThreadPool().execute(() -> {
                        try {
                            calThread.call();
                        } finally {
                            countDownLatch.countDown();
                        }
                    });

                }
                boolean await = false;
                try {
                    // Waits at most 120 minutes; on timeout await is false, which is only logged,
                    // and cal() returns while workers may still be running.
                    await = countDownLatch.await(120L, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    log.error("HCSI_DCLRECORD DclMultiThreadService.call error: the current thread is interrupted while waiting.");
                    Thread.currentThread().interrupt();
                    // The interrupt flag is kept for the caller. This exception is raised inside
                    // the outer try, so the catch below logs it and cal() still returns normally.
                    throw new KDBizException(e, new ErrorCode("", e.toString()));
                }
                if (!await) {
                    log.error("HCSI_DCLRECORD DclMultiThreadService.call error: time out.");
                }
                log.info("HCSI_DCLRECORD DclMultiThreadService.call end, subTraceIds={}", traceIds.toString());
            } else {
                // Empty or missing id list: no pool, no latch and no item query; the trace id
                // stays null and the table is empty.
                String traceId = null;
                insurTypeIdPropIdAndItemIdTable = HashBasedTable.create();
                DclThread calThread = new DclThread(cacheKey, batchId, dclRecordCalDTO, Collections.emptyList(), RequestContext.get(), insurTypeIdPropIdAndItemIdTable, traceId);
                calThread.call();
            }
        } catch (Exception ex) {
            log.error("HCSI_DCLRECORD DclMultiThreadService.call exception: ", ex);
        }
    }

    /**
     * Loads every insurance item with a non-zero id into a table keyed by group id (row) and
     * insurancetypeattr id (column) with the item id as value. If two items share a cell, the one
     * put later wins. For example, items 11 and 12 both at (1, 5) leave 12 there when 12 is read
     * second.
     */
    private Table<Long, Long, Long> getInsurTypeIdPropIdAndItemIdTable() {
        QFilter itemFilter = new QFilter("id", "!=", 0L);
        List<DynamicObject> sinsurItemDys = DclServiceHelper.SINSUR_ITEM_HELPER.queryOriginalCollection("id,group.id,insurancetypeattr.id", itemFilter.toArray());
        if (sinsurItemDys == null) {
            sinsurItemDys = Collections.emptyList();
        }
        Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable = HashBasedTable.create(sinsurItemDys.size(), sinsurItemDys.size());
        sinsurItemDys.forEach(entityDy -> {
            insurTypeIdPropIdAndItemIdTable.put(entityDy.getLong("group.id"), entityDy.getLong("insurancetypeattr.id"), entityDy.getLong("id"));
        });
        return insurTypeIdPropIdAndItemIdTable;
    }
}
