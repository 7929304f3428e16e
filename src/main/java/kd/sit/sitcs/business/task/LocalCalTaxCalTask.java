/*
 * Runs one tax-calculation task locally: queryData turns a list of source data keys into
 * TaxCalUnit objects and loads every calculation element their formulas need, and handleData takes
 * a batch of such units and runs each tax category's formulas through the HRMP formula engine.
 * Results are merged back into the tax data and accumulation records, split back to the source
 * data and saved. All steps share taxCalContext, which records per-key failures. A key that fails
 * at any step is skipped by later categories and reported when the batch ends. Supplier builds a
 * task over a given key list.
 */
package kd.sit.sitcs.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.sit.sitbp.business.formula.builder.BaseFormulaNodeItemBuilder;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitcs.business.api.TaxCalCancelTaskSupplier;
import kd.sit.sitcs.business.api.TaxCalTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxCalAppService;

/**
 * 本地计算任务
 */
public class LocalCalTaxCalTask extends BaseTaxCalTask {

  /**
   * Default logger, used by the two-argument constructor.
   */
  private static final Log LOGGER = LogFactory.getLog(LocalCalTaxCalTask.class);

  /**
   * Uses this class's own logger; the other constructor lets the caller supply one.
   */
  public LocalCalTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext) {
    super(taskEntity, taxCalContext, LOGGER);
  }

  public LocalCalTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext, Log logger) {
    super(taskEntity, taxCalContext, logger);
  }

  @Override
  protected List<TaxCalUnit> queryData(String batchKey, List<?> input) {
    // A request that has already failed, or a terminated task, loads nothing, so handleData
    // receives no units from this call.
    if (!taxCalContext.isSuccess() || isTerminated()) {
      return Lists.newArrayList();
    }
    // The input is taken to be source data keys; the same list is used to mark failures in the
    // catch block.
    List<String> srcDataKeys = (List<String>) input;
    try {
      effectLogger.start("queryData");
      Map<String, TaxCalUnit> result = this.taxCalContext.bizDataOf(srcDataKeys);
      String appId = taxCalContext.getAppId();
      TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(appId);
      effectLogger.start("queryItemData");
      // The "TI" elements are loaded first with a null dependency set, and the "TI" key is skipped
      // in the dependency loop below so they are not queried twice.
      BaseFormulaNodeItemBuilder.getInstance("TI").queryCalElements(this.taxCalContext, this.taskEntity, result, null);
      effectLogger.end("queryItemData");
      taxCalAppService.validateDataInfo(this.taxCalContext, this.taskEntity, result);

      // In a cancel operation the file version is neither confirmed nor validated; data validation
      // above still runs.
      if (!taxCalContext.isCancelOp()) {
        effectLogger.start("confirmFileVersion");
        taxCalAppService.confirmFileVersion(this.taxCalContext, this.taskEntity, result);
        effectLogger.end("confirmFileVersion");
        taxCalAppService.validateFileInfo(this.taxCalContext, this.taskEntity, result);
      }

      effectLogger.start("resolveDepend");
      // Starts from a fixed set of "TF" fields, then adds each formula's dependencies per element
      // type. For example, if two formulas both depend on "TF" fields, both field sets are unioned
      // into the one "TF" entry, so each builder is queried once for the whole batch.
      Map<String, Set<String>> dependentMap = Maps.newHashMapWithExpectedSize(16);
      // 人员信息TF取值
      Set<String> dep = Sets.newHashSet("id", "boid", "taxunit.id", "org.id",
          appId + "_employment$id", appId + "_employment$taxpayertype.id", "iit_employee$id");
      dependentMap.put("TF", dep);
      Map<Long, TaxCalFormulaEntity> taxItemFormulaMap = this.taxCalContext.formulaEntityMap();
      Map<Long, Map<Long, Long>> taxCategoryCalFormulaIdMap = this.taskEntity.getTaxCategoryCalFormulaIdMap();
      // Walks every category to item to formula id mapping of the task, so the dependencies cover
      // all categories calculated in handleData.
      for (Map.Entry<Long, Map<Long, Long>> entry : taxCategoryCalFormulaIdMap.entrySet()) {
        Map<Long, Long> itemToFormula = entry.getValue();
        for (Map.Entry<Long, Long> itemEntry : itemToFormula.entrySet()) {
          TaxCalFormulaEntity taxCalFormulaEntity = taxItemFormulaMap.get(itemEntry.getValue());
          // An unconfigured formula, or one without dependencies, adds nothing here; handleData
          // fails the keys of a category with an unconfigured formula.
          Map<String, Set<String>> map = taxCalFormulaEntity == null ? null : taxCalFormulaEntity.getDependentMap();
          if (map == null) {
            continue;
          }
          for (Map.Entry<String, Set<String>> dependEntry : map.entrySet()) {
            // The set is created on first use of an element type and then only grows; duplicate
            // field names collapse in the set.
            Set<String> depend = dependentMap.computeIfAbsent(dependEntry.getKey(),
                k -> Sets.newHashSetWithExpectedSize(dependEntry.getValue().size()));
            depend.addAll(dependEntry.getValue());
          }
        }
      }
      effectLogger.end("resolveDepend");

      effectLogger.start("queryCalElements");
      // Each element type is queried once with the union of fields gathered above, filling the
      // shared result map in place.
      dependentMap.forEach((key, value) -> {
        if (!"TI".equals(key)) {
          effectLogger.start("queryCalElement:" + key);
          BaseFormulaNodeItemBuilder builder = BaseFormulaNodeItemBuilder.getInstance(key);
          builder.queryCalElements(this.taxCalContext, this.taskEntity, result, value);
          effectLogger.end("queryCalElement:" + key);
        }
      });
      effectLogger.end("queryCalElements");

      // Parameters are merged into the raw data only when the context is not a trigger run.
      if (!this.taxCalContext.trigger()) {
        effectLogger.start("mergeParamToRawData");
        taxCalAppService.mergeParamToRawData(this.taxCalContext, this.taskEntity, result);
        effectLogger.end("mergeParamToRawData");
      }
      effectLogger.end("queryData");
      // Returns the units in the map's iteration order, not in input key order.
      return Lists.newArrayList(result.values());
    } catch (Exception e) {
      // 预期外异常数据状态设置为 中止计算，并且通知用户
      effectLogger.error("queryData error", e);

      String msg = ResManager.loadKDString("查询数据时发生错误：{0} - {1}。", "LocalCalTaxCalTask_102",
          "sit-sitcs-business", e.getClass().getSimpleName(), e.getMessage());
      // Any unexpected error fails every key of this input and the whole request, and yields an
      // empty list instead of throwing.
      this.taxCalContext.bizFailByDataKeys(CalFailTypeEnum.ERROR, srcDataKeys, msg);
      this.taxCalContext.requestFail(msg);
      return Lists.newArrayListWithExpectedSize(0);
    }
  }

  @Override
  protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> taxCalUnitBatch) {
    List<TaxCalUnit> dataList = taxCalUnitBatch.getDataList();
    // A failed request or terminated task returns the whole batch as unsuccessful without
    // calculating.
    if (!taxCalContext.isSuccess() || isTerminated()) {
      return new BatchResult<>(false, dataList);
    }
    // In validate mode the batch is reported successful as is, with no calculation or save.
    if (taxCalContext.validate()) {
      return new BatchResult<>(true, dataList);
    }

    // Keyed by source data key; if two units share a key, the first one is kept and the later one
    // is dropped from calculation.
    Map<String, TaxCalUnit> dataMap = dataList.stream().collect(Collectors.toMap(TaxCalUnit::getSrcDataKey, e -> e, (k1, k2) -> k1));

    // 移除已经失败的业务数据
    Map<String, BizMessage> bizFailMsg = this.taxCalContext.bizFailMsg();
    // Keys that failed during queryData or in earlier batches are removed here, but they stay in
    // dataList and are reported as failures at the end.
    if (!CollectionUtils.isEmpty(bizFailMsg)) {
      for (Map.Entry<String, BizMessage> entry : bizFailMsg.entrySet()) {
        dataMap.remove(entry.getKey());
      }
    }
    // Nothing left to calculate, so the original list is returned as successful.
    if (CollectionUtils.isEmpty(dataMap)) {
      return new BatchResult<>(true, dataList);
    }
    try {
      effectLogger.start("handleData");
      String appId = this.taxCalContext.getAppId();
      TaxCalAppService taxCalAppService =
          TaxCalAppService.lookUpTaxCalAppService(appId);

      effectLogger.start("mergeRawDataToTaxData");
      // 业务数据初始化
      taxCalAppService.mergeRawDataToTaxData(this.taxCalContext, this.taskEntity, dataMap);
      effectLogger.end("mergeRawDataToTaxData");

      // Checked again because the map may be emptied during initialisation.
      if (CollectionUtils.isEmpty(dataMap)) {
        return new BatchResult<>(true, dataList);
      }
      DefaultHRMPCalcService service = DefaultHRMPCalcService.getInstance();
      Map<Long, Map<Long, Long>> taxCategoryCalFormulaIdMap = this.taskEntity.getTaxCategoryCalFormulaIdMap();
      // Each tax category gets its own parameter set and its own engine run; a person's failure in
      // one category makes later categories skip that person.
      for (Map.Entry<Long, Map<Long, Long>> taxCategoryCalFormulaEntry : taxCategoryCalFormulaIdMap.entrySet()) {
        Long catId = taxCategoryCalFormulaEntry.getKey();
        String logPointForCalRuleIdMap = "loop for calRuleIdMap " + catId;
        effectLogger.start(logPointForCalRuleIdMap);
        Map<Long, Long> taxItemFormulaMap = taxCategoryCalFormulaEntry.getValue();
        // Categories without item formulas are skipped; their log point is started but not ended.
        if (CollectionUtils.isEmpty(taxItemFormulaMap)) {
          continue;
        }
        // 单个税种的计算公式信息
        List<FormulaVO> calFormulaList = Lists.newArrayListWithExpectedSize(taxItemFormulaMap.size());
        List<FunctionVO> functionVOList = Lists.newArrayListWithExpectedSize(taxItemFormulaMap.size() * 4);
        Map<String, CalItemVO> calItemMap = Maps.newHashMapWithExpectedSize(taxItemFormulaMap.size() * 8);
        CalAllParamVO paramVO = new CalAllParamVO();
        paramVO.setUniqueCodeCalItemMap(calItemMap);
        TaxCategoryEntity taxCategory = this.taskEntity.getTaxCategory(catId);
        Map<String, Set<String>> dependMapCatRule = new HashMap<>(64);
        Map<String, DataGradeVO> dataGradeVOMapCatRule = Maps.newHashMapWithExpectedSize(16);
        paramVO.setDataGradeVOMap(dataGradeVOMapCatRule);
        for (Map.Entry<Long, Long> itemFormulaEntry : taxItemFormulaMap.entrySet()) {
          Long taxItemId = itemFormulaEntry.getKey();
          Long formulaId = itemFormulaEntry.getValue();
          TaxCalFormulaEntity formula = this.taxCalContext.getFormulaEntity(formulaId);
          // One unconfigured formula fails every remaining key of the batch. The method returns
          // before splitTaxDataToSrc and saveTaxCalData, so results merged for earlier categories
          // in this batch are not saved.
          if (formula == null) {
            TaxItemEntity taxItem = this.taskEntity.getTaxItem(taxItemId);
            String msg = ResManager.loadKDString("个税种类“{0}”下项目“{1}”对应的公式未配置", "LocalCalTaxCalTask_4",
                "sit-sitcs-business", taxCategory.getNameLocaleString(),
                LocaleString.fromMap(taxItem.getName()));
            // 存在未匹配规则的公式直接中止本批计算，避免脏数据产生
            this.taxCalContext.bizFailByDataKeys(CalFailTypeEnum.CAL_FORMULA_FAIL, dataMap.keySet(),
                ResManager.loadKDString("未匹配到计算规则。", "LocalCalTaxCalTask_101",
                    "sit-sitcs-business"));
            return new BatchResult<>(false, dataList);
          }
          // Formulas without a calculation body still contribute their functions.
          if (formula.getCalFormula() != null) {
            calFormulaList.add(formula.getCalFormula());
          }
          functionVOList.addAll(formula.getFunctionVOList());

          Map<String, Set<String>> dependentMap = formula.getDependentMap();
          // 对公式参数的依赖处理
          if (!CollectionUtils.isEmpty(dependentMap)) {
            dependentMap.forEach((k, v) -> {
              if (!CollectionUtils.isEmpty(v)) {
                // Dependencies of all items in the category are unioned per element type, so each
                // builder resolves parameters once per person.
                Set<String> itemKeys = dependMapCatRule.computeIfAbsent(k, kt -> new HashSet<>(16));
                itemKeys.addAll(v);
              }
            });
          }
          // 公式调用参数信息处理
          calItemMap.putAll(formula.getUniqueCodeCalItemMap());
          // 梯度项信息处理
          Map<String, DataGradeVO> gradeVOMap = formula.getDataGradeVOMap();
          if (!CollectionUtils.isEmpty(gradeVOMap)) {
            dataGradeVOMapCatRule.putAll(gradeVOMap);
          }
        }

        // These maps are sized for every unit but only filled for the people selected below;
        // paramIds fixes the order in which results are merged.
        Map<String, Map<String, Object>> paramIdToParamMap = Maps.newHashMapWithExpectedSize(dataMap.size());
        paramVO.setParamIdToParamMap(paramIdToParamMap);
        Map<String, Map<String, AddSumVO>> accMapMap = Maps.newHashMapWithExpectedSize(dataMap.size());
        paramVO.setParamIdAddSumMap(accMapMap);
        List<String> paramIds = Lists.newArrayListWithExpectedSize(dataMap.size());
        Map<String, TaxDataWrapper> categoryDataOfTaxFile = Maps.newHashMapWithExpectedSize(dataMap.size());
        for (Map.Entry<String, TaxCalUnit> calUnitEntry : dataMap.entrySet()) {
          TaxCalUnit taxCalUnit = calUnitEntry.getValue();
          TaxDataWrapper taxData = taxCalUnit.getTaxData();
          String srcDataKey = calUnitEntry.getKey();
          // Skips people who failed in an earlier category of this batch.
          if (this.taxCalContext.isBizFail(srcDataKey)) {
            continue;
          }
          DynamicObject category = taxData.getCategory(catId);
          // 状态为 E 的税种数据及非本次计算的税种不进行计算
          if (category != null && !"E".equals(category
              .getString("status")) && taxCalUnit.isCurrentCalCat(catId)) {
            paramIds.add(srcDataKey);
            categoryDataOfTaxFile.put(srcDataKey, taxData);
            Map<String, Object> params = new HashMap<>(16);
            paramIdToParamMap.put(srcDataKey, params);
            // 数据依赖处理
            dependMapCatRule.forEach((dependType, dependItems) -> {
              // Element types without a builder are ignored; each builder writes the person's
              // values into paramVO under srcDataKey.
              BaseFormulaNodeItemBuilder instance = BaseFormulaNodeItemBuilder.getInstance(dependType);
              if (instance != null) {
                instance.resolveParams(paramVO, dependItems,
                    this.taxCalContext, this.taskEntity, catId, srcDataKey, taxCalUnit);
              }
            });
          }
        }

        try {
          effectLogger.start("DefaultHRMPCalcService.calc");
          // The formulas and functions of the category are built into one engine class under the
          // name "cal1". The finally block clears that name, so the next category can build under
          // it again.
          FormulaParse formulaClassImpl = service.createClassImpl("cal1", calFormulaList,
              functionVOList);
          Map<String, CalResultDetailVO> result = service.calc(formulaClassImpl, null,
              paramVO, paramIds);
          effectLogger.end("DefaultHRMPCalcService.calc");
          effectLogger.start("mergeResult");
          for (String paramId : paramIds) {
            // Results are looked up by the same ids passed to calc.
            CalResultDetailVO resultDetail = result.get(paramId);
            TaxCalUnit taxCalUnit = dataMap.get(paramId);
            TaxDataWrapper taxData = categoryDataOfTaxFile.get(paramId);
            CalRecordVO calRecord = resultDetail.getCalRecord();
            // 记录计算结果
            if (calRecord.isSuccess()) {
              // 合并结果
              taxCalAppService.mergeResultToTaxData(this.taxCalContext,
                  resultDetail.getSumResultMap(), taxData, catId);
              // 累计结果
              Map<String, DynamicObject> accResultMap = (Map<String, DynamicObject>) taxCalUnit.getExtraParam("AC_RESULT");
              Map<String, DynamicObject> accDetailMap = (Map<String, DynamicObject>) taxCalUnit.getExtraParam("AC_DETAIL");
              taxCalAppService.mergeResultToAcc(resultDetail.getAddSumMap(), accResultMap,
                  accDetailMap);
            } else {
              // 不影响后续计算
              this.taxCalContext.doBizFailByDataKey(paramId, CalFailTypeEnum.CAL_FORMULA_FAIL,
                  calRecord.getErrorMsg());
            }
          }
          effectLogger.end("mergeResult");
        } catch (Exception e) {
          effectLogger.error("cal Exception", e);
          // 计算服务异常，各个人员此次计算按失败处理
          String message = ResManager.loadKDString("计算公式引擎异常{0}", "LocalCalTaxCalTask_5",
              "sit-sitcs-business", e.getMessage());
          // An engine exception fails only the people of this category; the loop goes on with the
          // next category.
          for (String paramId : paramIds) {
            this.taxCalContext.doBizFailByDataKey(paramId, CalFailTypeEnum.CAL_FORMULA_FAIL, message);
          }
        } finally {
          //释放引擎实例
          service.clear("cal1");
        }

        effectLogger.end(logPointForCalRuleIdMap);
      }

      // Built from the calculated units only; keys removed earlier are added as failures at the
      // end.
      BatchResult<TaxCalUnit> batchResult = new BatchResult<>(true, Lists.newArrayList(dataMap.values()));
      // A task terminated during calculation returns before write-back and save.
      if (isTerminated()) {
        return batchResult;
      }
      effectLogger.start("splitTaxDataToSrc");
      // 拆分个税数据回写到源数据
      taxCalAppService.splitTaxDataToSrc(this.taxCalContext, this.taskEntity, batchResult);
      effectLogger.end("splitTaxDataToSrc");

      // 初始化操作记录
      taxCalAppService.initOpRecord(this.taxCalContext, this.taskEntity, dataMap);
      // Checked again so a task terminated during split or op-record initialisation saves nothing.
      if (isTerminated()) {
        return batchResult;
      }
      effectLogger.start("saveTaxCalData");
      taxCalAppService.saveTaxCalData(this.taxCalContext, this.taskEntity, dataMap);
      effectLogger.end("saveTaxCalData");
      effectLogger.end("handleData");
      // Iterates the original list, so keys removed before calculation and keys failed in any
      // category are all reported with their stored message and status.
      for (TaxCalUnit taxCalUnit : dataList) {
        // 收集失败数据
        if (this.taxCalContext.isBizFail(taxCalUnit.getSrcDataKey())) {
          BizMessage message = this.taxCalContext.bizMessage(taxCalUnit.getSrcDataKey());
          batchResult.addFailItem(taxCalUnit, message.getMessage(), message.getStatus());
        }
      }
      return batchResult;
    } catch (Exception e) {
      // 预期外异常数据状态设置为 中止计算，并且通知用户
      effectLogger.error("handleData error", e);

      String msg = ResManager.loadKDString("处理数据时发生错误：{0} - {1}。", "LocalCalTaxCalTask_103",
          "sit-sitcs-business", e.getClass().getSimpleName(), e.getMessage());
      // Unexpected errors fail only the keys still in dataMap, then fail the whole request.
      this.taxCalContext.bizFailByDataKeys(CalFailTypeEnum.ERROR, dataMap.keySet(), msg);
      this.taxCalContext.requestFail(msg);
      return new BatchResult<>(false, dataList);
    }
  }

  /**
   * Factory that creates a task with the default logger and hands it the keys through addData.
   */
  public static class Supplier implements TaxCalTaskSupplier, TaxCalCancelTaskSupplier {

    @Override
    public BaseTaxCalTask supply(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
        List<?> keys) {
      LocalCalTaxCalTask taxCalTask =
          new LocalCalTaxCalTask(taskEntity, taxCalContext);
      // The keys are given to addData together with the fixed value 500.
      taxCalTask.addData(500, keys);
      return taxCalTask;
    }
  }
}
