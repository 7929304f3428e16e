/*
 * Service contract for a tax calculation application, resolved per application id through
 * BizServiceFactory under the name appId plus "TaxCalAppService". Its methods cover one
 * calculation batch: writing parameters onto raw data, merging raw data into tax data, validating
 * files and data, assembling formulas, merging results into tax data and accumulators, splitting
 * results back to source documents and saving them. It also covers report termination and
 * completion. Most methods share the TaxCalContext, the TaxTaskEntity and a map of TaxCalUnit
 * keyed by string.
 */
package kd.sit.sitcs.business.api.app;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * @Description 个税计算AppService接口
 */
public interface TaxCalAppService extends BizService {

    /**
     * Unlike the other lookups in this package, an empty application id returns null instead of
     * querying the factory, so callers must handle null.
     */
    static TaxCalAppService lookUpTaxCalAppService(String serviceAppId) {
        if (StringUtils.isEmpty(serviceAppId)) {
            return null;
        } else {
            // The cast fails with ClassCastException if the registered service does not implement
            // this interface.
            return ((TaxCalAppService) BizServiceFactory.lookup(serviceAppId + "TaxCalAppService"));
        }
    }

    /**
     * 更新税务附件为最新版本
     *
     * @param taxCalContext 计算上下文
     * @param taskEntity    任务实体
     * @param unitMap       计算单元map
     */
    void confirmFileVersion(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> unitMap);

    /**
     * 更新计算元数据的计算参数字段
     *
     * @param context    计算上下文
     * @param taskEntity 税务任务实体
     * @param paramMap   计算参数
     */
    void mergeParamToRawData(TaxCalContext context, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> paramMap);

    /**
     * 将计算元数据合并到个税引擎单据中
     *
     * @param taxCalContext 税务计算上下文
     * @param taxTask       税务任务
     * @param paramMap      计算参数map
     */
    void mergeRawDataToTaxData(TaxCalContext taxCalContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> paramMap);

    /**
     * 将个税结果拆分至各个源单中
     *
     * @param taxCalContext 税务计算上下文
     * @param taskEntity    税务任务
     * @param batchResult   批次计算结果
     */
    void splitTaxDataToSrc(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, BatchResult<TaxCalUnit> batchResult);

    /**
     * 初始化操作记录
     *
     * @param taxCalContext 税务计算上下文
     * @param taskEntity    税务任务
     * @param paramMap      税务计算参数
     */
    void initOpRecord(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> paramMap);

    /**
     * 保存计算结果-源单
     *
     * @param taxCalContext 税务计算上下文
     * @param taskEntity    税务任务
     * @param map           计算结果
     */
    void saveTaxCalData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> map);

    /**
     * 根据关联的源数据主键集合查询源数据基本信息（源单头）
     *
     * @param taxCalContext 计算上下文
     * @param dataKeys      源数据主键
     * @return List 源数据基本信息头
     */
    List<DynamicObject> queryRawDataBasicBySrcDataKey(TaxCalContext taxCalContext, List<String> dataKeys);

    /**
     * 从缓存中拉取计算参数
     *
     * @param taxCalContext 税务计算上下文
     */
    void recoveryFromCache(TaxCalContext taxCalContext);

    /**
     * Works only on the context; the signature takes no task or unit map.
     */
    void assembleCalFormula(TaxCalContext context);

    /**
     * 将计算结果合并至累计项目中
     *
     * @param addSumMap          附加求和项目
     * @param accResultMap       累计结果
     * @param accDetailMap       累计明细
     */
    void mergeResultToAcc(Map<String, AddSumVO> addSumMap, Map<String, DynamicObject> accResultMap, Map<String, DynamicObject> accDetailMap);

    /**
     * 根据计算结果更新个税数据
     *
     * @param taxCalContext 计算上下文
     * @param calResultVOS  计算结果
     * @param taxDataWrapper    计算参数
     * @param catId         税种类别id
     */
    void mergeResultToTaxData(TaxCalContext taxCalContext, Map<String, CalResultVO> calResultVOS, TaxDataWrapper taxDataWrapper, Long catId);

    /**
     * Covers the same task and unit map as validateDataInfo but returns nothing, so any result
     * goes through the context or an exception.
     */
    void validateFileInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> paramMap);

    void validateDataInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> paramMap);

    /**
     * Takes only the context, so the tasks to update come from it.
     */
    void updateTaskRefNum(TaxCalContext taxCalContext);

    /**
     * The operate key is passed through as given alongside the selected fields and the pay date.
     */
    DataSet queryRawDataBasicSetByOperateKey(String fields, Date payDate, String operateKey);

    /**
     * The same query as the one above, but it selects raw data by a list of source keys instead.
     */
    DataSet queryRawDataBasicSetBySrcDataKey(String fields, Date payDate, List<String> srcDataKeys);

    /**
     * The three boolean flags say whether the data is locked, whether the lock is held and whether
     * to fail fast, and srcDataKeys limits the keys checked; the boolean result reports the
     * outcome of the check.
     */
    boolean validateSrcDataForCal(TaxCalContext taxCalContext, Long taxTaskId, boolean lockData, boolean holdLock, boolean failFast, List<String> srcDataKeys);

    /**
     * Marks rather than removes source data for the given task id.
     */
    void markSrcDataToDel(TaxCalContext taxCalContext, Long taskId);

    /**
     * Returns a boolean result for the terminate update of the given operate key.
     */
    boolean updateReportTerminate(String operateKey);

    /**
     * Works by operate key only and returns nothing.
     */
    void updateReportSrcReceiveComplete(String operateKey);

    /**
     * 将计算参数合并回元数据上
     */
    void mergeParamToRawData(TaxCalContext context, Long taxTaskId);
}
