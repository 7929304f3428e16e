/*
 * Runs the social insurance calculation for one cached task batch, guarded by a distributed lock
 * keyed on the batch id. cal() calls calData() only when tryLock succeeds. calData() reads the
 * Base64-serialized CalTaskBatchDTO from the app cache, loads the insured period and splits the
 * insured file boids into slices of 500 with one CalThread each. For calType "1" the slices run on
 * the social calculation pool and the method waits on a latch, giving each thread its own UUID
 * cache key and returning an empty list. Other types run inline and return the collected details,
 * and the batch's cache entry is removed only when all work finished in time.
 */
package kd.sit.sitcs.business.sinsur.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.trace.util.TraceIdUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;
import kd.sit.sitbp.common.entity.social.CalTaskBatchDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.thread.CalThread;

public class CalMultiThreadService {

    private static final Log log = LogFactory.getLog(CalMultiThreadService.class);

    /**
     * Maximum number of insured file boids given to one CalThread.
     */
    private static final int SPLITSIZE = 500;

    private String recordId;
    private String batchId;

    public CalMultiThreadService(String recordId, String batchId) {
        this.recordId = recordId;
        this.batchId = batchId;
    }

    public List<SocialDetailDTO> cal() {
        // Keying the lock on batchId keeps two calls for the same batch from calculating at once;
        // a caller that fails tryLock gets null straight away.
        String lockKey = "CalMultiThreadService" + batchId;
        boolean valid = true;
        try (DLock lock = DLock.create(lockKey)) {
            try {
                valid = lock.tryLock();
                if (valid) {
                    return calData();
                }
            } finally {
                if (valid) {
                    lock.unlock();
                }
            }
        }
        // Reached when the lock was not obtained.
        return null;
    }

    public List<SocialDetailDTO> calData() {
        IAppCache appCache = AppCache.get(recordId);
        String calTaskBatchSerialize = appCache.get(batchId, String.class);
        // A missing or empty entry also occurs after a successful run, because the entry is
        // removed at the end of calData, so a repeat call returns null.
        if (calTaskBatchSerialize == null || HRStringUtils.isEmpty(calTaskBatchSerialize)) {
            return null;
        }
        CalTaskBatchDTO calTaskBatch = (CalTaskBatchDTO) SerializationUtils.deSerializeFromBase64(calTaskBatchSerialize);
        log.info("SIT_HCSI_SINSURTASK CalMultiThreadService.cal: recordId is {}, calTaskBatch is {}, and number of file is {}",
            recordId, calTaskBatch.toString(), calTaskBatch.getInsuredFileBoIdDetailMap().size());
        HRBaseServiceHelper insuredPeriodHelper = HRBaseServiceHelper.create("sitbs_sinsurperiod");
        DynamicObject insuredPeriodDy = insuredPeriodHelper.loadSingle(calTaskBatch.getInsuredPeriodId());


        Map<Long, CalSocialDetailDTO> insuredFileBoIdDetailMap = calTaskBatch.getInsuredFileBoIdDetailMap();
        // The welfare type set is cached per social task id; each element is converted to Long,
        // and a null or empty set leaves welfareTypeIds empty.
        Set<Object> welfareTypeIdSets = (Set<Object>) appCache.get(MessageFormat.format("welfareTypeIdSet_{0}", calTaskBatch.getSocialTaskId()), Set.class);
        Set<Long> welfareTypeIds = new HashSet<>(welfareTypeIdSets == null ? 0 : welfareTypeIdSets.size());
        if (!CollectionUtils.isEmpty(welfareTypeIdSets)) {
            welfareTypeIds = welfareTypeIdSets.stream().map(welfareTypeId -> (Long) ObjectConverter.convert(welfareTypeId, Long.class, false)).collect(Collectors.toSet());
        }

        log.info("SIT_HCSI_SINSURTASK 计算输入总数 : {}", insuredFileBoIdDetailMap.size());
        List<Long> insuredFileBoIds = new ArrayList<>(insuredFileBoIdDetailMap.keySet());
        String calType = calTaskBatch.getCalType();
        try {
            List<List<Long>> split = SITListUtil.split(insuredFileBoIds, SPLITSIZE);
            List<String> cacheSaveKeys = new ArrayList<>(split.size());
            // 只有社保任务计算时才使用线程池
            boolean isSinsurTaskCal = HRStringUtils.equals("1", calType);
            // The latch counts one per slice only in pool mode and is zero otherwise; await starts
            // true for inline mode so the success branch below still runs.
            CountDownLatch countDownLatch = new CountDownLatch(isSinsurTaskCal ? split.size() : 0);
            List<String> traceIds = new ArrayList<>(split.size());
            List<SocialDetailDTO> result = new ArrayList<>();
            boolean await = !isSinsurTaskCal;
            for (List<Long> insuredFileBoIdSplit : split) {
                // 定位使用的线程当前的traceId，传递至计算任务的执行时交由线程自行设置
                String traceId = TraceIdUtil.createTraceIdString();
                traceIds.add(traceId);
                // 每批次执行计算的范围map
                Map<Long, CalSocialDetailDTO> splitVersionMap = new HashMap<>(insuredFileBoIdSplit.size());
                for (Long insuredFileBoId : insuredFileBoIdSplit) {
                    // The ids come from the map's own key set, so every lookup finds its detail.
                    CalSocialDetailDTO calSocialDetailDTO = insuredFileBoIdDetailMap.get(insuredFileBoId);
                    splitVersionMap.put(insuredFileBoId, calSocialDetailDTO);
                }

                // 用于缓存计算结果
                String cacheSaveKey = UUID.randomUUID().toString();
                cacheSaveKeys.add(cacheSaveKey);
                DataPackage dataPackage = new DataPackage(recordId, batchId,
                        calTaskBatch.getSocialTaskId(), calTaskBatch.getReportId(),
                        insuredPeriodDy.getDate("enddate"), calType, splitVersionMap);
                CalThread calThread = new CalThread(dataPackage, insuredPeriodDy, RequestContext.get(), welfareTypeIds, traceId);
                calThread.setCacheSaveKey(cacheSaveKey);
                if (isSinsurTaskCal) {
                    // Catching Throwable before countDown means a failing thread still releases
                    // the latch instead of holding the wait for the full timeout.
                    SITThreadPoolFactory.getSocialCalThreadPool().execute(() -> {
                        try {
                            calThread.run();
                        } catch (Throwable throwable) {
                            log.error("SIT_HCSI_SINSURTASK CalMultiThreadService.cal: CalThread.run error, ", throwable);
                        }
                        countDownLatch.countDown();
                    });
                } else {
                    // Inline mode runs each slice in turn on this thread and skips slices whose
                    // calculation returns null.
                    List<SocialDetailDTO> socialDetails = calThread.calSocialDetails();
                    if (socialDetails != null) {
                        result.addAll(socialDetails);
                    }
                }
            }
            if (isSinsurTaskCal) {
                try {
                    // await becomes false if the 120 minutes pass first; an interruption leaves it
                    // false as well, so it is reported as a timeout.
                    await = countDownLatch.await(120, TimeUnit.MINUTES);
                } catch (InterruptedException ex) {
                    log.error("SIT_HCSI_SINSURTASK CalMultiThreadService.cal: countDownLatch.await error, ", ex);
                }
            }

            String traceIdsStr = String.join(",", traceIds);
            String cacheSaveKeyStr = String.join(",", cacheSaveKeys);
            log.info("SIT_HCSI_SINSURTASK CalMultiThreadService.cal: cacheSaveKeys is {}", cacheSaveKeyStr);
            log.info("SIT_HCSI_SINSURTASK CalMultiThreadService.cal: traceIds is {}", traceIdsStr);

            // On timeout the batch entry stays in the app cache; on success it is removed.
            if (!await) {
                log.error("SIT_HCSI_SINSURTASK DclMultiThreadService.call error: time out.");
            } else {
                appCache.remove(batchId);
            }
            return result;
        } catch (Exception e) {
            log.error("SIT_HCSI_SINSURTASK ", e);
        }

        return null;
    }
}
