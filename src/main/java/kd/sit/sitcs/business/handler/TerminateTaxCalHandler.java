/*
 * Terminates a tax calculation run. dealData first calls validateSrcData, which reads the run's
 * raw data rows, groups their keys by tax task and hands them to the app service for checking in
 * batches that keep each tax file together. It then marks the run's report as terminated and, in
 * fail-fast mode, marks each task's source data for deletion. batchComplete later records on the
 * report that source receipt is complete. Every step looks up the app service from the context's
 * app id and addresses the run by its operate key.
 */
package kd.sit.sitcs.business.handler;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.app.TaxCalAppService;

import org.apache.commons.collections.MapUtils;

/**
 * Holds no per-call state beyond the static logger, so one shared instance serves every context.
 */
public class TerminateTaxCalHandler extends BaseTaxDataHandleHandler {
    private final static Log LOGGER = LogFactory.getLog(TerminateTaxCalHandler.class);
    private final static TerminateTaxCalHandler INSTANCE = new TerminateTaxCalHandler();

    public static TerminateTaxCalHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public void prepareBody(TaxCalContext terminateTaxCalContext) {
    }

    @Override
    public void dealData(TaxCalContext context) {
        // Validation runs first because it can mark the context as failed, which stops termination
        // before the report is updated.
        validateSrcData(context);
        if (!context.isSuccess()) {
            LOGGER.info("prepareBody fail fast for {}", context.getMessage() == null ? Lists.newArrayList() : Joiner.on(",").join(context.getMessage()));
            return;
        }
        TaxCalAppService appService = TaxCalAppService.lookUpTaxCalAppService(context.getAppId());
        // With no app service for the app id, validation above returned early and there is nothing
        // to terminate: the context is keyed as succeeding directly, as in batchComplete.
        if (appService == null) {
            context.validateKey("success directly");
            return;
        }

        String operateKey = context.getOperateKey();

        //更新report
        appService.updateReportTerminate(operateKey);

        // Source data is marked for deletion only in fail-fast mode, once for each task id in the
        // context's task map; the key lists in that map are not read here.
        if (context.failFast()) {
            //处理数据
            Map<Long, List<String>> dataKeyOfTask = context.dataKeyOfTaskMap();
            if (!CollectionUtils.isEmpty(dataKeyOfTask)) {
                for (Map.Entry<Long, List<String>> entry : dataKeyOfTask.entrySet()) {
                    dealSrcData(appService, context, entry.getKey());
                }
            }
        }
    }

    @Override
    protected void batchComplete(TaxCalContext context) {
        TaxCalAppService appService = TaxCalAppService.lookUpTaxCalAppService(context.getAppId());
        // With no app service for the app id, nothing is recorded on the report and the context is
        // keyed as succeeding directly.
        if (appService == null) {
            context.validateKey("success directly");
            return;
        }
        appService.updateReportSrcReceiveComplete(context.getOperateKey());
    }

    @Override
    protected void validateSrcData(TaxCalContext context) {
        TaxCalAppService appService = TaxCalAppService.lookUpTaxCalAppService(context.getAppId());
        if (appService == null) {
            return;
        }
        // The "data" param is removed rather than read, so a second call on the same context sees
        // no explicit keys.
        List<Object> srcDataKeyObjs = (List<Object>) context.removeTempParam("data");
        List<String> srcDataKeys = null;
        // An empty key list goes on only in fail-fast mode, where every row for the operate key is
        // queried instead.
        if (CollectionUtils.isEmpty(srcDataKeyObjs)) {
            if (!context.failFast()) {
                return;
            }
        } else {
            // The element type is judged from the first element alone: maps give their
            // "srcDataKey" entry, and anything else is converted to a string.
            if (srcDataKeyObjs.get(0) instanceof Map) {
                srcDataKeys = srcDataKeyObjs.stream().map(ele -> MapUtils.getString((Map<String, Object>) ele, "srcDataKey")).collect(Collectors.toList());
            } else {
                srcDataKeys = srcDataKeyObjs.stream().map(BaseDataConverter::toString).collect(Collectors.toList());
            }
        }
        Long latestFileId = null;
        boolean failFast = context.failFast();
        boolean holdLock = context.holdLock();
        String operateKey = context.getOperateKey();
        Map<Long, List<Map<String, Object>>> dataOfTask = Maps.newHashMapWithExpectedSize(8);
        Map<Long, List<String>> srcDataKeyOfTaskTemp = Maps.newHashMapWithExpectedSize(8);
        DataSet dataSet = null;
        try {
            if (CollectionUtils.isEmpty(srcDataKeys)) {
                dataSet = appService.queryRawDataBasicSetByOperateKey("id,rawdatakey,taxfile.boid,taxfile.org.id,taxfile.taxunit.id,taxtask.id",
                        context.getPayDate(), operateKey);
            } else {
                dataSet = appService.queryRawDataBasicSetBySrcDataKey("id,rawdatakey,taxfile.boid,taxfile.org.id,taxfile.taxunit.id,taxtask.id",
                        context.getPayDate(), srcDataKeys);
            }
            // No matching rows counts as success, and no validation call is made.
            if (!dataSet.hasNext()) {
                context.validateKey("success directly");
                return;
            }
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long taskId = row.getLong("taxtask.id");
                Long taxFileId = row.getLong("taxfile.boid");
                final String srcDataKey = row.getString("rawdatakey");
                List<Map<String, Object>> dataFlags = dataOfTask.computeIfAbsent(taskId, key -> Lists.newArrayListWithExpectedSize(500));
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
                dataFlags.add(item);
                item.put("srcDataKey", srcDataKey);
                item.put("taxFileId", taxFileId);
                item.put("taxUnitId", row.getLong("taxfile.taxunit.id"));
                item.put("taxOrgId", row.getLong("taxfile.org.id"));

                List<String> srcDataKeysTemp = srcDataKeyOfTaskTemp.computeIfAbsent(taskId, key -> Lists.newArrayListWithExpectedSize(500));
                // A task's list is flushed only when it holds 500 keys and the current row comes
                // from a different tax file than the previous row. For example, 500 keys ending
                // with file 7 plus another file 7 row make 501 keys; a following file 8 row
                // validates those 501 and restarts the list with the file 8 key.
                if (srcDataKeysTemp.size() >= 500) {
                    if (!ObjectUtils.nullSafeEquals(latestFileId, taxFileId)) {
                        generateTaxCalUnitMap(context, dataOfTask);
                        // In fail-fast mode a failed batch ends validation at once; otherwise the
                        // loop continues with the next batch.
                        if (!appService.validateSrcDataForCal(context, taskId, context.isSuccess(), holdLock, failFast, srcDataKeysTemp)) {
                            if (failFast) {
                                return;
                            }
                        }
                        srcDataKeysTemp.clear();
                        srcDataKeysTemp.add(srcDataKey);
                        latestFileId = taxFileId;
                    } else {
                        srcDataKeysTemp.add(srcDataKey);
                    }
                } else {
                    srcDataKeysTemp.add(srcDataKey);
                    latestFileId = taxFileId;
                }
            }
            // Each task's remaining keys, up to and just past the threshold, are validated here
            // through the inherited overload.
            generateTaxCalUnitMap(context, dataOfTask);
            validateSrcData(appService, context.isSuccess(), context, srcDataKeyOfTaskTemp);
            return;
        } finally {
            // The data set is closed on every exit path, including the early returns.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    @Override
    protected void dealSrcData(TaxCalAppService appService, TaxCalContext context, Long taskId) {
        appService.markSrcDataToDel(context, taskId);
    }
}
