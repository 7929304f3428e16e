/*
 * Runs the tax calculation for imported data in two phases over a batch of string source keys.
 * queryData loads TaxCalUnit objects from the shared TaxCalContext into one map keyed by source
 * key. The app service for the context's appId and the "TI" and "TF" formula builders then enrich
 * and validate that map in place, and its values are returned. handleData drops the units the
 * context has marked as failed, optionally merges raw data, initialises operation records and
 * saves the rest. Both phases stop early when the context has failed or the task is terminated.
 */
package kd.sit.sitcs.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.business.formula.builder.BaseFormulaNodeItemBuilder;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitcs.business.api.TaxCalCancelTaskSupplier;
import kd.sit.sitcs.business.api.TaxCalTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxCalAppService;

public class TaxImportTaxCalTask extends BaseTaxCalTask {

    private static final Log LOGGER = LogFactory.getLog(TaxImportTaxCalTask.class);

    public TaxImportTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext) {
        super(taskEntity, taxCalContext, LOGGER);
    }

    public TaxImportTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext, Log logger) {
        super(taskEntity, taxCalContext, logger);
    }

    /**
     * 查询待处理的数据
     *
     * @param keys 批次键值
     * @return 返回待处理的数据
     */
    @Override
    protected List<TaxCalUnit> queryData(String batchId, List<?> keys) {
        // A failed context or a terminated task yields an empty list, so no lookup, builder or
        // service call runs for this batch.
        if (!(this.taxCalContext.isSuccess() && !isTerminated())) {
            return Lists.newArrayList();
        }
        // 查询待处理的数据
        List<String> bizDataKeys = (List<String>) keys;
        effectLogger.start("queryData");
        // Every later step adds to or checks this same map in place, so the order of the calls
        // below decides what each step can see.
        Map<String, TaxCalUnit> dataMap = this.taxCalContext.bizDataOf(bizDataKeys);
        // 查询关联的业务类信息
        final String appId = this.taxCalContext.getAppId();
        TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(appId);
        // 查询待处理数据对应的公式要素, 先查业务项
        effectLogger.start("queryItemData");
        BaseFormulaNodeItemBuilder taxItemBuilder = BaseFormulaNodeItemBuilder.getInstance("TI");
        taxItemBuilder.queryCalElements(this.taxCalContext, this.taskEntity, dataMap, null);
        effectLogger.end("queryItemData");
        // 数据信息校验
        taxCalAppService.validateDataInfo(this.taxCalContext, this.taskEntity, dataMap);
        // For a cancel operation, file version confirmation and file validation are skipped, but
        // the "TF" builder below still runs.
        if (!this.taxCalContext.isCancelOp()) {
            // 查询待处理数据对应的文件信息
            effectLogger.start("confirmFileVersion");
            taxCalAppService.confirmFileVersion(this.taxCalContext, this.taskEntity, dataMap);
            effectLogger.end("confirmFileVersion");
            // 文件信息校验
            taxCalAppService.validateFileInfo(this.taxCalContext, this.taskEntity, dataMap);
        }
        // 查询参数
        effectLogger.start("confirmFileVersion");
        BaseFormulaNodeItemBuilder taxFileBuilder = BaseFormulaNodeItemBuilder.getInstance("TF");
        // The requested fields combine fixed ids with appId-prefixed ones; for appId "abc" the set
        // includes "abc_employment$id" and "abc_employment$taxpayertype.id".
        taxFileBuilder.queryCalElements(this.taxCalContext, this.taskEntity, dataMap
                , Sets.newHashSet("id", "boid", "taxunit.id", "org.id"
                        , appId + "_employment$id"
                        , appId + "_employment$taxpayertype.id"
                        , "iit_employee$id"
                ));
        effectLogger.end("confirmFileVersion");
        // 合并原始数据到最终结果集
        effectLogger.start("mergeParamToRawData");
        taxCalAppService.mergeParamToRawData(this.taxCalContext, this.taskEntity, dataMap);
        effectLogger.end("mergeParamToRawData");
        effectLogger.end("queryData");
        return new ArrayList<>(dataMap.values());
    }

    /**
     * 处理数据
     *
     * @param dataBatch 待处理的数据
     * @return 批量处理结果
     */
    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        effectLogger.start("handleData");
        final List<TaxCalUnit> dataList = dataBatch.getDataList();
        // Unlike queryData, this path reports failure and hands back the batch untouched.
        if (!(this.taxCalContext.isSuccess() && !isTerminated())) {
            return new BatchResult<>(false, dataList);
        }
        // When validate() is true, the batch is reported successful with no merge, record setup or
        // save.
        if (this.taxCalContext.validate()) {
            return new BatchResult<>(true, dataList);
        }
        TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(this.taxCalContext.getAppId());
        // If a source key repeats, the merge function keeps the first unit, so later steps see
        // each key once; the returned result still holds the full original list.
        Map<String, TaxCalUnit> dataMap = dataList.stream()
                .collect(Collectors.toMap(TaxCalUnit::getSrcDataKey, e -> e, (k1, k2) -> k1));
        final Map<String, BizMessage> bizFailMsg = this.taxCalContext.bizFailMsg();
        // Units already recorded as failed are removed and logged before any write, so
        // saveTaxCalData never receives them.
        if (!CollectionUtils.isEmpty(bizFailMsg)) {
            for (Map.Entry<String, BizMessage> entry : bizFailMsg.entrySet()) {
                effectLogger.log("remove fail record[" + entry.getKey() + "] before handle data for " + entry.getValue().getMessage());
                dataMap.remove(entry.getKey());
            }
        }
        // If nothing is left after the removals, or the task was stopped, the batch still counts
        // as successful but nothing is written.
        if (CollectionUtils.isEmpty(dataMap) || isTerminated()) {
            // 没有就不操作
            return new BatchResult<>(true, dataList);
        }
        if (this.taxCalContext.isMergeRawData()) {
            // 合并原始数据到最终结果集
            effectLogger.start("mergeRawDataToTaxData");
            taxCalAppService.mergeRawDataToTaxData(this.taxCalContext, this.taskEntity, dataMap);
            effectLogger.end("mergeRawDataToTaxData");
        }
        // 初始化操作信息
        effectLogger.start("initOpRecord");
        taxCalAppService.initOpRecord(this.taxCalContext, this.taskEntity, dataMap);
        effectLogger.end("initOpRecord");
        // Termination is checked again here, so operation records may be initialised even though
        // the save below is skipped.
        if (isTerminated()) {
            return new BatchResult<>(true, dataList);
        }
        // 保存源头数据
        effectLogger.start("saveTaxCalData");
        taxCalAppService.saveTaxCalData(this.taxCalContext, this.taskEntity, dataMap);
        effectLogger.end("saveTaxCalData");
        effectLogger.end("handleData");
        // The result always carries the whole input list, including the units filtered out above.
        return new BatchResult<>(true, dataList);
    }

    /**
     * Builds an import task for one set of keys and passes the keys to addData with 500 as its
     * first argument.
     */
    public static class Supplier implements TaxCalTaskSupplier, TaxCalCancelTaskSupplier {

        @Override
        public BaseTaxCalTask supply(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, List<?> keys) {
            TaxImportTaxCalTask taxCalTask = new TaxImportTaxCalTask(taskEntity, taxCalContext);
            taxCalTask.addData(500, keys);
            return taxCalTask;
        }

    }

}
