/*
 * Base class for tax calculation tasks that push TaxCalUnit data through the assign-style
 * multi-thread task. The constructor keeps the task and the shared context and creates an
 * EffectLogger named after the concrete subclass and the task number. It also marks every
 * calculation unit whose tax unit is assigned to this task with the task's isLocalCal value.
 * syncExecute loads units by key and handles them as one batch on the calling thread, and
 * isTerminated lets subclasses stop work.
 */
package kd.sit.sitcs.business.task;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.async.model.assign.AssignDataBatch;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * description: 计算任务基类
 */
public abstract class BaseTaxCalTask extends AssignMultiThreadTask<TaxCalUnit> {

    protected final TaxCalContext taxCalContext;
    protected final TaxTaskEntity taskEntity;

    protected EffectLogger effectLogger;

    protected BaseTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext, Log log) {

        this.taskEntity = taskEntity;
        this.taxCalContext = taxCalContext;
        // getClass() gives the runtime subclass, so each concrete task logs under its own simple
        // name.
        this.effectLogger = new EffectLogger(getClass().getSimpleName(), taskEntity.getNumber(), log);

        // 设置isLocalCal
        Map<String, TaxCalUnit> calUnitMap = taxCalContext.bizData();
        if (CollectionUtils.isEmpty(calUnitMap)) {
            // 初始数据为空时不处理
            return;
        }
        // 为属于当前任务的计税单元设置isLocalCal
        Map<Long, Long> taskOfTaxUnitMap =
                taxCalContext.computeTaxTaskOfTaxUnitIfAbsent(0);
        for (Map.Entry<String, TaxCalUnit> entry : calUnitMap.entrySet()) {
            // Objects.equals compares the Long ids by value and skips units whose tax unit has no
            // task entry, where get returns null.
            if (Objects.equals(taskOfTaxUnitMap.get(entry.getValue().getTaxUnitId()), taskEntity.getId())) {
                entry.getValue().setExtraParam("isLocalCal", taskEntity.isLocalCal());
            }
        }
    }

    public BatchResult<TaxCalUnit> syncExecute(List<String> keys) {

        List<TaxCalUnit> calUnits = queryData("defaultData", keys);
        // Uses the same "defaultData" key as the query above, so handleData sees all loaded units
        // as a single batch.
        DataBatch<TaxCalUnit> batch = new AssignDataBatch<>("defaultData", 0, 0);
        batch.setDataList(calUnits);
        return handleData(batch);
    }

    protected boolean isTerminated() {

        // A missing context counts as terminated.
        return taxCalContext == null || taxCalContext.isTerminated();
    }

    protected ProcessHandler openProcessHandler() {

        return ProcessHandler.DEFAULT;
    }
}
