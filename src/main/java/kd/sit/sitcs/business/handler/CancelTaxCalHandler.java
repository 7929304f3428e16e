/*
 * Handles cancelling a tax calculation as a single shared instance. prepareBody reads the incoming
 * data keys, looks up their raw-data rows and groups them by task, then registers those tasks and
 * units on the context. validateSrcData runs the shared per-task validation, and dealSrcData marks
 * each task's raw data for deletion. Empty input or no matching rows ends the run early, with
 * validateKey set to "success directly".
 */
package kd.sit.sitcs.business.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.app.TaxCalAppService;

import org.apache.commons.collections.MapUtils;

public class CancelTaxCalHandler extends BaseTaxDataHandleHandler{
    private static final Log LOGGER = LogFactory.getLog(CancelTaxCalHandler.class);

    /**
     * A single stateless instance serves every call; all per-run state lives in the TaxCalContext.
     */
    private static final CancelTaxCalHandler INSTANCE = new CancelTaxCalHandler();

    public static CancelTaxCalHandler getInstance() {
        return INSTANCE;
    }

    @Override
    protected void dealSrcData(TaxCalAppService sitAppService, TaxCalContext context, Long taskId) {
        LOGGER.info("dealSrcData start {} - {} - {}", context.getOperateKey(), context.dataBatchKey(), taskId);
        // step1 标记原始数据待删除
        sitAppService.markSrcDataToDel(context, taskId);

        LOGGER.info("dealSrcData end {} - {} - {}", context.getOperateKey(), context.dataBatchKey(), taskId);
    }

    @Override
    protected void validateSrcData(TaxCalContext context) {
        LOGGER.info("validateSrcData start {} - {}", context.getOperateKey(), context.dataBatchKey());
        TaxCalAppService sitAppService = TaxCalAppService.lookUpTaxCalAppService(context.getAppId());
        if (sitAppService == null) {
            return;
        }
        // The lockData argument is the context's current success flag, so data is locked only if
        // nothing has failed so far.
        validateSrcData(sitAppService, context.isSuccess(), context);
        LOGGER.info("validateSrcData end {} - {}", context.getOperateKey(), context.dataBatchKey());
    }

    @Override
    public void prepareBody(TaxCalContext context) {
        LOGGER.info("prepareBody start {} - {}", context.getOperateKey(), context.dataBatchKey());
        // Removing the "data" parameter means it is read only once per context.
        List<Object> srcDataKeyObjs = (List) context.removeTempParam("data");
        if (CollectionUtils.isEmpty(srcDataKeyObjs)) {
            context.validateKey("success directly");
            return;
        }
        TaxCalAppService sitAppService = TaxCalAppService.lookUpTaxCalAppService(context.getAppId());
        // With no calculation service the method returns without setting validateKey, unlike the
        // empty-input case.
        if (sitAppService == null) {
            return;
        }
        List<String> srcDataKeys;
        // The first element decides the format for the whole list: maps give their "srcDataKey"
        // entry, and anything else is converted to a string.
        if (srcDataKeyObjs.get(0) instanceof Map) {
            srcDataKeys = srcDataKeyObjs.stream()
                    .map(ele -> MapUtils.getString((Map) ele, "srcDataKey"))
                    .collect(Collectors.toList());
        } else {
            srcDataKeys = srcDataKeyObjs.stream()
                    .map(BaseDataConverter::toString)
                    .collect(Collectors.toList());
        }
        Map<Long, List<Map<String, Object>>> dataOfTask = Maps.newHashMapWithExpectedSize(8);
        List<String> unmatchedKeys = Lists.newArrayList(srcDataKeys);
        LOGGER.info("queryRawDataBasicSetBySrcDataKey start {} - {}", context.getOperateKey(), context.dataBatchKey());
        try (DataSet dataSet = sitAppService.queryRawDataBasicSetBySrcDataKey(
                "id,rawdatakey,taxfile.boid,taxfile.org.id,taxfile.taxunit.id,taxtask.id", context.getPayDate(), srcDataKeys)) {
            if (!dataSet.hasNext()) {
                context.validateKey("success directly");
                return;
            }
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Rows are grouped by their task id, and each new task list starts with room for
                // 500 items.
                List<Map<String, Object>> dataFlags = dataOfTask.computeIfAbsent(row.getLong("taxtask.id"),
                        taskKey -> Lists.newArrayListWithExpectedSize(500));
                Map<String, Object> item = Maps.newHashMapWithExpectedSize(8);
                dataFlags.add(item);
                item.put("srcDataKey", row.getString("rawdatakey")); // 数据标识
                item.put("taxFileId", row.getLong("taxfile.boid")); // 归属档案
                item.put("taxUnitId", row.getLong("taxfile.taxunit.id")); // 归属报税单元
                item.put("taxOrgId", row.getLong("taxfile.org.id")); // 归属组织
                unmatchedKeys.remove(row.getString("rawdatakey"));
            }
        }
        // Keys without live raw data are answered as already deleted, as the synchronous cancel does.
        context.bizFailByDataKeys(CalFailTypeEnum.RE_DELETE.of(ResManager.loadKDString("数据已删除，不可重复删除。", "TaxCalCancelHandler_1", "sit-sitcs-business")), unmatchedKeys);

        // 先按任务生成各类信息，后续计算任务可以使用
        generateTaxCalUnitMap(context, dataOfTask); // 关联数据
    }
}
