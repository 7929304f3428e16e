/*
 * Computes social-insurance contribution bases for a batch of insurance files on one worker
 * thread. excute loads the files and turns the entries of the selected base-calculation rule into
 * formulas, functions and dependency lists (delFormula). It then fetches the values those formulas
 * depend on (fetchDependData), drops files whose inputs failed (checkFetchItem) and runs the
 * formula engine (cal). In sync mode it returns the bases as a map; otherwise it writes one detail
 * record per file (delCalDet). All steps share errMap, which holds at most one failure message per
 * file id and decides both each detail's status and the success and failure counts written to the
 * calculation record.
 */
package kd.sit.sitcs.business.sinsur.thread;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sit.hcsi.common.BaseCalFormulaEntity;
import kd.sdk.sit.hcsi.common.BaseCalParam;
import kd.sdk.sit.sitbp.business.internal.spi.ISInsurCalItemUniCodeResolverService;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.common.cal.impl.unicode.insurance.ISInsurItemUniCodeResolverService;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.enums.SInsuranceInfoEnum;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @Description: 社保基数计算线程
 */
public class BaseCalThread implements Runnable {
    /**
     * Logs under the BaseCalHelper logger name, so this thread's entries appear alongside that
     * helper's messages.
     */
    private static final Log log = LogFactory.getLog(BaseCalHelper.class);

    /**
     * 上下文
     */
    private RequestContext context;

    /**
     * 计算参数
     */
    private BaseCalParam param;

    /**
     * 档案id与失败原因map
     */
    private Map<Long, String> errMap = new NullableConcurrentHashMap(16, true);

    /**
     * Holds, per file id, the first dependency that fetched no value; unlike errMap it does not
     * stop the file from being calculated and is only used to enrich the message when the engine
     * reports a failure for that file.
     */
    private Map<Long, String> fetchEmptyErrMap = new NullableConcurrentHashMap(16, true);

    /**
     * Appended after every user-facing message, so messages stored per file end with the platform
     * line separator.
     */
    private static final String DEFAULT_APPEND_SPLIT = System.lineSeparator();

    /**
     * File ids of this batch; every per-file loop, the engine's parameter ids and the success
     * count are based on this list.
     */
    private List<Long> fileIds;

    public BaseCalThread(RequestContext context, BaseCalParam param, List<Long> fileIds) {
        this.context = context;
        this.param = param;
        this.fileIds = fileIds;
    }

    @Override
    public void run() {
        excute();
    }

    /**
     * Runs the whole batch and returns a map with errMsg (errMap as JSON), data, startdate and
     * ruleId in sync mode, or null after writing details otherwise. Failures never escape: they
     * are turned into per-file messages in errMap, and the finally block always updates the
     * calculation record when a record id is present.
     */
    public Map<String, Object> excute() {
        long startTime = System.currentTimeMillis();

        // Fetches the file columns later copied into the detail records (number, employee, org,
        // admin org, employee group) along with the ids used as engine parameter ids.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        DynamicObjectCollection files = helper.queryOriginalCollection(
                "id,number,org.id,employee.id,employee.name,welfarepayer.id,welfarepayer.placeofwelfare.id,status,employee.globalperson.id,empposorgrel.orgrelseq,assignment.id,empgroup.id,adminorg.id",
                new QFilter("id", "in", this.fileIds).toArray());
        // Installs the caller's request context on the running thread before the rule, formula and
        // engine calls that follow.
        RequestContext.copyAndSet(this.context);
        try {
            DynamicObject baseCalRuleVDy = this.param.getRule();
            this.param.getItemNameMap();
            List<Long> sinsurtypeIds = this.param.getSinsurtypeIds();

            try {
                StringBuilder interruptErrMsg = new StringBuilder();

                CalAllParamVO paramVO = new CalAllParamVO();
                // A missing rule throws here and lands in the Throwable catch below, which gives
                // every file the same message.
                if (baseCalRuleVDy == null) {
                    throw new KDBizException(ResManager.loadKDString("所选参保单位找不到可用的基数计算规则。", "BaseCalThread_10", "sit-sitcs-business", new Object[0]) + DEFAULT_APPEND_SPLIT);
                }

                // calItemMap is attached to paramVO before it is filled, so the items that
                // delFormula merges in are the ones the engine sees.
                Map<String, CalItemVO> calItemMap = Maps.newHashMapWithExpectedSize(this.param.getFormulaMap().size() * 8);
                paramVO.setUniqueCodeCalItemMap(calItemMap);
                List<FormulaVO> calFormulaList = Lists.newArrayListWithExpectedSize(this.param.getFormulaMap().size());
                List<FunctionVO> functionVOList = Lists.newArrayListWithExpectedSize(this.param.getFormulaMap().size() * 4);

                DynamicObjectCollection entryentity = baseCalRuleVDy.getDynamicObjectCollection("entryentity");
                Map<String, Set<String>> dependMapCatRule = new HashMap<>(64);
                Map<Long, DynamicObject> itemMap = new HashMap<>(entryentity.size());
                List<BaseCalFormulaEntity> usedFormulas = new ArrayList<>(10);
                // delFormula receives its output collections through this map and fills them in
                // place; they stay empty if no rule entry matches the selected insurance types.
                Map<String, Object> varMap = new HashMap<>(16);
                varMap.put("calItemMap", calItemMap);
                varMap.put("calFormulaList", calFormulaList);
                varMap.put("functionVOList", functionVOList);
                varMap.put("dependMapCatRule", dependMapCatRule);
                varMap.put("entryentity", entryentity);
                varMap.put("itemMap", itemMap);
                varMap.put("usedFormulas", usedFormulas);

                delFormula(varMap);
                // No matching formula means nothing to calculate; when insurance types were
                // selected, the message names them, otherwise it is the generic one.
                if (usedFormulas.isEmpty()) {
                    if (!SITListUtil.isEmpty(sinsurtypeIds)) {
                        String typeNameStr = getTypeNameStrFormDb(sinsurtypeIds);
                        interruptErrMsg.append(ResManager.loadKDString("在基数生效日期时点，匹配到的基数计算规则版本中未维护“{0}”的计算公式。", "BaseCalThread_7", "sit-sitcs-business", new Object[]{typeNameStr})).append(DEFAULT_APPEND_SPLIT);
                    } else {
                        interruptErrMsg.append(ResManager.loadKDString("无可计算的险种项目。", "BaseCalThread_2", "sit-sitcs-business", new Object[0])).append(DEFAULT_APPEND_SPLIT);
                    }
                }

                Map<Long, Map<String, CalResultVO>> resultMap = new HashMap<>(files.size());
                // The fetch, check and engine steps run only when no interrupting message has been
                // collected so far.
                if (StringUtils.isEmpty(interruptErrMsg.toString())) {
                    // String form of the file ids; the engine keys its inputs and results by these
                    // strings, and checkFetchItem removes the ids of files that already failed.
                    List<String> paramIds = this.fileIds.stream().map(String::valueOf).collect(Collectors.toList());

                    Map<Long, Map<String, String>> fetchErrMap = fetchDependData(files, paramVO, dependMapCatRule);

                    // Must follow fetchDependData because it reads the fetched values and fetch
                    // errors to decide which files go on to the engine.
                    checkFetchItem(usedFormulas, paramIds, paramVO.getParamIdToParamMap(), fetchErrMap);

                    DefaultHRMPCalcService service = DefaultHRMPCalcService.getInstance();

                    try {
                        long beginCalTime = System.currentTimeMillis();
                        Map<String, Object> calVarMap = new HashMap<>(16);
                        calVarMap.put("paramVO", paramVO);
                        calVarMap.put("calFormulaList", calFormulaList);
                        calVarMap.put("functionVOList", functionVOList);
                        calVarMap.put("paramIds", paramIds);
                        calVarMap.put("resultMap", resultMap);
                        calVarMap.put("service", service);
                        cal(calVarMap);
                        log.info("HCSI_BASECALREC BaseCalThread.excutecal begin call DefaultHRMPCalcService.calc method, cost time = {}", System.currentTimeMillis() - beginCalTime);
                    } catch (Exception e) {
                        log.error("HCSI_BASECALREC BaseCalThread.excutecal call DefaultHRMPCalcService.calc error", e);
                        String message = ResManager.loadKDString("计算公式引擎异常{0}", "LocalCalTaxCalTask_5", "sit-sitcs-business", e.getMessage());
                        interruptErrMsg.append(message).append(DEFAULT_APPEND_SPLIT);
                    } finally {
                        // Releases the formula class that cal created under the same name, also
                        // when calculation failed.
                        service.clear("cal1");
                    }
                }
                // An interrupt message overwrites any per-file message already in errMap, so every
                // file of the batch fails with the same text.
                if (StringUtils.isNotEmpty(interruptErrMsg.toString())) {
                    for (Long fileId : this.fileIds) {
                        errMap.put(fileId, interruptErrMsg.toString());
                    }
                }
                if (Boolean.TRUE.equals(this.param.getSync())) {
                    Map<String, Object> result = new HashMap<>(16);
                    List<DynamicObject> sucFiles = files;
                    // Runs after calculation, so a missing-type message replaces whatever message
                    // a file already had.
                    checkInsurType(baseCalRuleVDy, sinsurtypeIds, entryentity);
                    if (!errMap.isEmpty()) {
                        String errJsonStr = JSONObject.toJSONString(errMap);
                        result.put("errMsg", errJsonStr);
                        sucFiles = files.stream().filter(file -> StringUtils.isEmpty(errMap.get(file.getLong("id")))).collect(Collectors.toList());
                    }
                    // Data is only added when at least one file has no message; sucFiles serves
                    // only for this check.
                    if (!CollectionUtils.isEmpty(sucFiles)) {
                        Map<Long, Map<Long, Map<Long, BigDecimal>>> baseResultFormCalResult = getBaseResultFormCalResult(files, itemMap, usedFormulas, resultMap);
                        result.put("data", baseResultFormCalResult);
                    }
                    result.put("startdate", this.param.getStartDate());
                    if (baseCalRuleVDy != null) {
                        result.put("ruleId", baseCalRuleVDy.getPkValue());
                    }
                    return result;
                }
                // Async path: the same insurance-type check, then one detail record per file is
                // saved.
                checkInsurType(baseCalRuleVDy, sinsurtypeIds, entryentity);
                log.info("HCSI_BASECALREC BaseCalThread.excutecal begin call delbase method, pre cost time = {}", System.currentTimeMillis() - startTime);
                delCalDet(files, itemMap, usedFormulas, resultMap);
                log.info("HCSI_BASECALREC BaseCalThread.excutecal end call delbase method, cost time = {}", System.currentTimeMillis() - startTime);
            } catch (Throwable e) {
                log.error("HCSI_BASECALREC BaseCalThread.excutecal cal error：", e);
                String message = e.getMessage();
                if (SITStringUtils.isEmpty(message)) {
                    message = e.toString();
                }

                for (Long fileId : fileIds) {
                    errMap.put(fileId, message);
                }

                // In sync mode only the errors are returned; the finally block still runs
                // afterwards.
                if ((this.param.getSync() != null) && (this.param.getSync())) {
                    Map<String, Object> result = new HashMap<>(16);
                    String errJsonStr = JSONObject.toJSONString(errMap);
                    result.put("errMsg", errJsonStr);
                    return result;
                }
                // Passing null maps makes delCalDet save failed details without any base entries.
                if (this.param.getRecordId() != null) {
                    delCalDet(files, null, null, null);
                }
            }
        } finally {
            // Success count is the batch size minus the number of files with a message; for
            // example 10 files with 3 in errMap record 7 successes and 3 failures.
            if (this.param.getRecordId() != null) {
                BaseCalHelper.updateCalRecord(this.param.getRecordId(), this.fileIds.size() - this.errMap.size(), this.errMap.size());
            }

            // Runs on every exit path, including the sync returns above.
            GlobalParam.remove();
        }
        // Reached only in async mode, which always returns null.
        log.info("HCSI_BASECALRECORD BaseCalThread.excutecal end call delbase method, cost tiem = {}", System.currentTimeMillis() - startTime);
        return null;
    }

    /**
     * Fails the whole batch when any requested insurance type has no matching rule entry, matched
     * through the group of each entry's insurance item. For example, requested types [1, 2] with
     * rule entries only for group 1 name type 2, and every file gets that message. A null type
     * list skips the check.
     */
    private void checkInsurType(DynamicObject baseCalRuleVDy, List<Long> sinsurtypeIds, DynamicObjectCollection entryentity) {
        if (sinsurtypeIds != null) {
            Set<Long> existsInsurTypeIds = entryentity.stream().map(entry -> entry.getLong("insuritem.group.id")).collect(Collectors.toSet());
            // distinct keeps a type that was requested twice from being named twice.
            List<Long> errInsurTypeIds = sinsurtypeIds.stream().filter(insurTypeId -> !existsInsurTypeIds.contains(insurTypeId)).distinct().collect(Collectors.toList());
            if (!errInsurTypeIds.isEmpty()) {
                String errInsurTypeNames = getTypeNameStrFormDb(errInsurTypeIds);
                String errMsg = ResManager.loadKDString("计算失败，险种“{0}”在基数计算规则“{1}”中未设置对应险种项目的计算公式。", "BaseCalThread_0", "sit-sitcs-business", new Object[]{errInsurTypeNames, baseCalRuleVDy.getString("name")}) + DEFAULT_APPEND_SPLIT;
                Iterator iterator = this.fileIds.iterator();
                while (iterator.hasNext()) {
                    Long fileId = (Long) iterator.next();
                    errMap.put(fileId, errMsg);
                }
            }
        }
    }

    /**
     * Walks the rule entries and, for each formula whose insurance type was requested (or for all
     * when none were), collects the engine inputs: the formula, its functions, its calculation
     * items and the union of its dependencies by category. For example, dependencies {FI: [a]} and
     * {FI: [b], II: [c]} merge into {FI: [a, b], II: [c]}.
     */
    private void delFormula(Map<String, Object> varMap) {
        Map<String, CalItemVO> calItemMap = (Map) varMap.get("calItemMap");
        List<FormulaVO> calFormulaList = (List) varMap.get("calFormulaList");
        List<FunctionVO> functionVOList = (List) varMap.get("functionVOList");
        Map<String, Set<String>> dependMapCatRule = (Map) varMap.get("dependMapCatRule");
        DynamicObjectCollection entryentity = (DynamicObjectCollection) varMap.get("entryentity");
        Map<Long, DynamicObject> itemMap = (Map) varMap.get("itemMap");
        List<BaseCalFormulaEntity> usedFormulas = (List) varMap.get("usedFormulas");
        for (DynamicObject entry : entryentity) {
            Long formulaId = entry.getLong("calformula.id");
            BaseCalFormulaEntity formula = param.getFormulaMap().get(formulaId);
            if (formula == null) {
                // Every rule entry must have a prepared formula in the parameters, even one for an
                // unselected insurance type; otherwise the whole batch fails.
                throw new KDBizException("not find formula version!");
            }
            Long sinsurtTypeId = formula.getSinsurtTypeId();
            List<Long> sinsurtypeIds = param.getSinsurtypeIds();
            if (SITListUtil.isEmpty(sinsurtypeIds) || sinsurtypeIds.contains(sinsurtTypeId)) {
                usedFormulas.add(formula);
                calFormulaList.add(formula.getCalFormula());
                Long itemId = formula.getResultItemId();
                // Keyed by the formula's result item id; the stored insurance item supplies the
                // attribute that decides whether the result is the employee or the company base.
                itemMap.put(itemId, entry.getDynamicObject("insuritem"));
                functionVOList.addAll(formula.getFunctionVOList());
                Map<String, Set<String>> dependentMap = formula.getDependentMap();
                if (!CollectionUtils.isEmpty(dependentMap)) {
                    dependentMap.forEach((k, v) -> {
                        if (!CollectionUtils.isEmpty(v)) {
                            Set<String> itemKeys = dependMapCatRule.computeIfAbsent(k, kt -> new HashSet<>(16));
                            itemKeys.addAll(v);
                        }
                    });
                }

                // Items with the same unique code are shared across formulas; a later formula's
                // item replaces an earlier one.
                calItemMap.putAll(formula.getUniqueCodeCalItemMap());
            }
        }
    }

    /**
     * Builds file id → insurance type id → insurance type attribute id → calculated value, in file
     * order. A file with no engine result gets an empty inner map. For a file with results, every
     * used formula is assumed to have both a result under its item's unique code and an entry in
     * itemMap.
     */
    private Map<Long, Map<Long, Map<Long, BigDecimal>>> getBaseResultFormCalResult(DynamicObjectCollection files, Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas, Map<Long, Map<String, CalResultVO>> resultMap) {
        Map<Long, Map<Long, Map<Long, BigDecimal>>> retMap = new LinkedHashMap<>(16);
        for (DynamicObject file : files) {
            Map<String, CalResultVO> resultVO = resultMap.get(file.getLong("id"));
            Map<Long, Map<Long, BigDecimal>> baseMap = new LinkedHashMap<>(16);
            if (resultVO != null) {
                for (BaseCalFormulaEntity formula : usedFormulas) {
                    long itemId = formula.getResultItemId();
                    DynamicObject item = itemMap.get(itemId);
                    long welfareTypeId = formula.getSinsurtTypeId();
                    ISInsurItemUniCodeResolverService resolver = new ISInsurItemUniCodeResolverService();
                    CalResultVO calResultVO = resultVO.get(resolver.uniCode(String.valueOf(itemId)));
                    BigDecimal calResultValue = (BigDecimal) calResultVO.getCalResultValue();
                    long attrId = item.getLong("insurancetypeattr.id");
                    // Formulas of the same insurance type share one inner map, so an employee-base
                    // and a company-base formula of type 7 produce {7: {employee attr: value,
                    // company attr: value}}.
                    Map<Long, BigDecimal> attrValueMap = baseMap.computeIfAbsent(welfareTypeId, key -> new HashMap(16));
                    attrValueMap.put(attrId, calResultValue);
                }
            }
            retMap.put(file.getLong("id"), baseMap);
        }
        return retMap;
    }

    /**
     * Returns the names of the given insurance types in the order of the ids, joined with the
     * common stop sign. Duplicate rows keep the first name, and an id with no row appears as the
     * text null.
     */
    private String getTypeNameStrFormDb(List<Long> sinsurtypeIds) {
        HRBaseServiceHelper sinsurtypeHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        DynamicObjectCollection types = sinsurtypeHelper.queryOriginalCollection("id,name", new QFilter("id", "in", sinsurtypeIds).toArray());
        Map<Long, String> insurTypeInfo = types.stream().collect(Collectors.toMap(type -> type.getLong("id"), type -> type.getString("name"), (oldVal, newVal) -> oldVal));
        return sinsurtypeIds.stream().map(insurTypeInfo::get).collect(Collectors.joining(SInsuranceInfoEnum.COMMON_STOP_SIGN.getInfo(new Object[0])));
    }

    /**
     * Compiles the collected formulas into one engine class, calculates every remaining parameter
     * id and stores each successful file's result map in resultMap. Each failed file gets a
     * message in errMap. Any exception is rethrown as KDBizException, which excute turns into a
     * batch-wide message.
     */
    private void cal(Map<String, Object> calVarMap) {
        CalAllParamVO paramVO = (CalAllParamVO) calVarMap.get("paramVO");
        List<FormulaVO> calFormulaList = (List) calVarMap.get("calFormulaList");
        List<FunctionVO> functionVOList = (List) calVarMap.get("functionVOList");
        List<String> paramIds = (List) calVarMap.get("paramIds");
        Map<Long, Map<String, CalResultVO>> resultMap = (Map) calVarMap.get("resultMap");
        DefaultHRMPCalcService service = (DefaultHRMPCalcService) calVarMap.get("service");
        try {
            FormulaParse formulaClassImpl = service.createClassImpl("cal1", calFormulaList, functionVOList);
            // Only ids left after checkFetchItem are calculated, so files that failed on their
            // inputs have no entry in resultMap.
            Map<String, CalResultDetailVO> result = service.calc(formulaClassImpl, null, paramVO, paramIds);
            Iterator iterator = paramIds.iterator();
            while (iterator.hasNext()) {
                String paramId = (String) iterator.next();
                Long fileId = Long.valueOf(paramId);
                // Every calculated id is expected to have a detail in the engine result.
                CalResultDetailVO resultDetail = result.get(paramId);
                CalRecordVO calRecord = resultDetail.getCalRecord();
                if (calRecord.isSuccess()) {
                    Map<String, CalResultVO> sumResultMap = resultDetail.getSumResultMap();
                    resultMap.put(fileId, sumResultMap);
                } else {
                    // A file that calculated with a missing dependency gets a message naming both
                    // the engine error and that dependency.
                    String errMsg = this.fetchEmptyErrMap.get(fileId);
                    log.error("HCSI_BASECALREC BaseCalThread.cal errMsg: ", calRecord.getException());
                    if (HRStringUtils.isNotEmpty(errMsg)) {
                        errMsg = ResManager.loadKDString("计算公式：“{0}”，计算失败，{1}，请联系管理员。", "BaseCalThread_6", "sit-sitcs-business", new Object[]{calRecord.getErrorMsg(), errMsg});
                    } else {
                        errMsg = ResManager.loadKDString("计算公式：“{0}”，计算失败，请联系管理员。", "BaseCalThread_9", "sit-sitcs-business", new Object[]{calRecord.getErrorMsg()});
                    }

                    // Messages are cut to their first 255 characters; a 300-character message
                    // keeps characters 0 to 254.
                    if ((errMsg != null) && (errMsg.length() > 255)) {
                        errMsg = errMsg.substring(0, 255);
                    }

                    this.errMap.put(fileId, errMsg);
                }
            }
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ex, new ErrorCode("", ex.toString()), new Object[0]);
        }
    }

    /**
     * Fills the engine's input map (parameter id → unique code → value) and returns fetch errors
     * as file id → unique code → message. Each dependency category is fetched by its own resolver
     * for all files at once, using the base start date.
     */
    private Map<Long, Map<String, String>> fetchDependData(DynamicObjectCollection files, CalAllParamVO paramVO, Map<String, Set<String>> dependMapCatRule) {
        Map<Long, Map<String, String>> fetchErrMap = new HashMap(files.size());
        Map<String, Map<String, Object>> paramIdToParamMap = Maps.newHashMapWithExpectedSize(this.fileIds.size());
        paramVO.setParamIdToParamMap(paramIdToParamMap);
        dependMapCatRule.forEach((key, value) -> {
            ISInsurCalItemUniCodeResolverService resolverBy = ISInsurCalItemUniCodeResolverService.getResolverBy(key);
            resolverBy.fecthData(paramIdToParamMap, fetchErrMap, files, value, this.param.getStartDate());
        });
        return fetchErrMap;
    }

    /**
     * Saves one base-calculation detail per file, carrying its status, failure reason and file
     * data. When results are passed, it also adds one entry per requested insurance type with the
     * employee and company bases. With null maps (the error path) only the header fields are
     * written.
     */
    private void delCalDet(DynamicObjectCollection files, Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas, Map<Long, Map<String, CalResultVO>> resultMap) {
        // No requested type means every type of the used formulas, as in delFormula.
        List<Long> sinsurtypeIds = SITListUtil.isEmpty(this.param.getSinsurtypeIds()) && usedFormulas != null ? usedFormulas.stream().map(BaseCalFormulaEntity::getSinsurtTypeId).distinct().collect(Collectors.toList()) : this.param.getSinsurtypeIds();
        Map<Long, List<Map<String, Object>>> addSIBaseParamsMap = new HashMap(files.size());
        // All three maps must be present; packSIBaseParams then runs for every file, including
        // files with no result.
        if ((itemMap != null) && (usedFormulas != null) && (resultMap != null)) {
            for (DynamicObject file : files) {
                Long fileId = file.getLong("id");
                Map<String, CalResultVO> itemValueMap = resultMap.get(fileId);
                ISInsurItemUniCodeResolverService resolver = new ISInsurItemUniCodeResolverService();
                Map<String, Object> varMap = new HashMap(16);
                varMap.put("itemMap", itemMap);
                varMap.put("usedFormulas", usedFormulas);
                varMap.put("addSIBaseParamsMap", addSIBaseParamsMap);
                varMap.put("file", file);
                varMap.put("itemValueMap", itemValueMap);
                varMap.put("resolver", resolver);
                packSIBaseParams(varMap);
            }
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hcsi_basecaldet");

        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_basecaldet");
        List<DynamicObject> details = new ArrayList<>(files.size());
        // Every detail of the batch carries the trace id of the current request.
        String traceId = RequestContext.get().getTraceId();
        for (DynamicObject file : files) {
            DynamicObject detail = (DynamicObject) ((DynamicObjectType) dataEntityType).createInstance();
            long fileId = file.getLong("id");

            String errMsg = this.errMap.get(fileId);

            // Status 1 marks a file with a failure message, and 2 one without.
            if (errMsg != null) {
                detail.set("calculstatus", "1");
            } else {
                detail.set("calculstatus", "2");
            }
            detail.set("writestatus", "3");
            detail.set("number", file.getString("number"));
            detail.set("name", file.getString("employee.name"));
            detail.set("employee_id", file.getLong("employee.id"));
            detail.set("sinsurfile_id", fileId);
            detail.set("welfarepayer_id", this.param.getWelfarepayerId());
            detail.set("failreason", errMsg);
            detail.set("basecalrec_id", this.param.getRecordId());
            detail.set("basecalrule", this.param.getRule());
            detail.set("adminorg_id", file.getLong("adminorg.id"));
            detail.set("empgroup_id", file.getLong("empgroup.id"));
            detail.set("org_id", file.getLong("org.id"));
            detail.set("startdate", this.param.getStartDate());
            detail.set("trace", traceId);
            DynamicObjectCollection entryentity = detail.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> addSIBaseParams = addSIBaseParamsMap.get(fileId);
            // Entries exist for every file on the results path. A file without results still gets
            // entries, but setSIBase added no base values, so those bases stay empty.
            if (addSIBaseParams != null) {
                HRBaseServiceHelper welfareTypeServiceHelper = new HRBaseServiceHelper("sitbs_welfaretype");
                DynamicObject[] welfareTypeArr = welfareTypeServiceHelper.load("id,number,name", new QFilter[]{new QFilter("id", "in", sinsurtypeIds)});
                Map<Long, DynamicObject> welfareTypeMap = Arrays.stream(welfareTypeArr).collect(Collectors.toMap(welfareType -> welfareType.getLong("id"), welfareType -> welfareType, (v1, v2) -> v1));
                // Copy of the requested type ids; each type filled from a result is removed, and
                // the types left over get entries with empty bases.
                List<Long> bcSinsurtypeIds = new ArrayList<>(sinsurtypeIds);
                for (Map<String, Object> addSIBaseParam : addSIBaseParams) {
                    DynamicObject dynamicObject = entryentity.addNew();
                    Long welfaretypeId = BaseDataConverter.convert(addSIBaseParam.get("welfaretype"), Long.class);
                    dynamicObject.set("welfaretype", welfareTypeMap.get(welfaretypeId));
                    dynamicObject.set("paybaseofemployee", addSIBaseParam.get(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey()));
                    dynamicObject.set("paybaseofcompany", addSIBaseParam.get(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey()));
                    // The cast to Long selects remove(Object) rather than removing by index.
                    bcSinsurtypeIds.remove((Long) addSIBaseParam.get("welfaretype"));
                }
                for (Long bcSinsurtypeId : bcSinsurtypeIds) {
                    DynamicObject dynamicObject = entryentity.addNew();
                    dynamicObject.set("welfaretype", welfareTypeMap.get(bcSinsurtypeId));
                    dynamicObject.set("paybaseofemployee", null);
                    dynamicObject.set("paybaseofcompany", null);
                }
                // Orders the entries by insurance type number in descending order.
                Collections.sort(entryentity, (first, second) -> {
                    String v1 = first.getString("welfaretype.number");
                    String v2 = second.getString("welfaretype.number");
                    return v2.compareTo(v1);
                });
            }
            details.add(detail);
        }
        // References of the new details are loaded before the whole batch is saved in one call.
        if (!details.isEmpty()) {
            BusinessDataServiceHelper.loadRefence(details.toArray(new DynamicObject[0]), details.get(0).getDataEntityType());
            detailHelper.save(details.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Groups the used formulas of one file by insurance type into a single parameter map per type.
     * Each map holds file, type, start date, an insured flag and whichever employee and company
     * bases setSIBase fills. All the maps are appended to that file's list in addSIBaseParamsMap.
     */
    private void packSIBaseParams(Map<String, Object> varMap) {
        Map<Long, DynamicObject> itemMap = (Map) varMap.get("itemMap");
        List<BaseCalFormulaEntity> usedFormulas = (List) varMap.get("usedFormulas");
        Map<Long, List<Map<String, Object>>> addSIBaseParams = (Map) varMap.get("addSIBaseParamsMap");
        DynamicObject file = (DynamicObject) varMap.get("file");
        Map<String, CalResultVO> itemValueMap = (Map) varMap.get("itemValueMap");
        ISInsurItemUniCodeResolverService resolver = (ISInsurItemUniCodeResolverService) varMap.get("resolver");
        Map<Long, Map<String, Object>> sIBaseParams = new HashMap(16);
        long fileId = file.getLong("id");

        for (BaseCalFormulaEntity formul : usedFormulas) {
            long itemId = formul.getResultItemId();
            Long welfareTypeId = formul.getSinsurtTypeId();
            Map<String, Object> sIBaseParam = sIBaseParams.get(welfareTypeId);
            if (sIBaseParam == null) {
                sIBaseParam = new HashMap(16);
                // Unique code joins file and type, for example file 101 and type 7 give "101#7".
                sIBaseParam.put("uniqueCode", fileId + "#" + welfareTypeId);
                sIBaseParam.put("sinsurfile", Long.valueOf(fileId));
                sIBaseParam.put("welfaretype", welfareTypeId);
                sIBaseParam.put("startdate", this.param.getStartDate());
                sIBaseParam.put("insured", Boolean.valueOf(true));
            }
            setSIBase(itemMap, itemValueMap, resolver, itemId, sIBaseParam);

            sIBaseParams.put(welfareTypeId, sIBaseParam);
        }

        for (Map.Entry<Long, Map<String, Object>> sIBaseParamEntry : sIBaseParams.entrySet()) {
            Map<String, Object> value = sIBaseParamEntry.getValue();
            // The list is created on first use for this file id and collects one map per insurance
            // type.
            List<Map<String, Object>> valueList = addSIBaseParams.computeIfAbsent(fileId, k -> new ArrayList(16));
            valueList.add(value);
        }
    }

    /**
     * Copies one formula's result into the type's parameter map as the employee or company base,
     * chosen by the insurance item's attribute. Other attributes are ignored, and nothing happens
     * when the file has no results.
     */
    private void setSIBase(Map<Long, DynamicObject> itemMap, Map<String, CalResultVO> itemValueMap, ISInsurItemUniCodeResolverService resolver, long itemId, Map<String, Object> sIBaseParam) {
        DynamicObject item = itemMap.get(itemId);
        if (itemValueMap != null) {
            CalResultVO calResultVO = itemValueMap.get(resolver.uniCode(String.valueOf(itemId)));

            long attrId = item.getLong("insurancetypeattr.id");
            BigDecimal calResultValue = (BigDecimal) calResultVO.getCalResultValue();
            if (attrId == InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId()) {
                sIBaseParam.put(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), calResultValue);
            } else if (attrId == InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId()) {
                sIBaseParam.put(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), calResultValue);
            }
        }
    }

    /**
     * Decides per file whether its dependency values are usable. A fetch error for any dependency
     * puts that error in errMap and skips the rest of the file. A missing value records only the
     * first such dependency in fetchEmptyErrMap and also moves to the next file. Dependencies of
     * category II are not checked. Files in errMap are then removed from paramIds so the engine
     * skips them.
     */
    private void checkFetchItem(List<BaseCalFormulaEntity> usedFormulas, List<String> paramIds, Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap) {
        nextFile:
        for (String paramId : paramIds) {
            Long fileId = Long.valueOf(paramId);
            Map<String, String> unicodeErrMap = fetchErrMap.get(fileId);
            Map<String, Object> dependValueMap = paramIdToParamMap.get(paramId);
            for (BaseCalFormulaEntity usedFormula : usedFormulas) {
                Map<String, Set<String>> dependentMap = usedFormula.getDependentMap();
                if (!CollectionUtils.isEmpty(dependentMap)) {
                    for (Map.Entry<String, Set<String>> entry : dependentMap.entrySet()) {
                        String k = entry.getKey();
                        // Category II dependencies are not checked here.
                        if (!"II".equals(k)) {
                            Set<String> v = entry.getValue();
                            ISInsurCalItemUniCodeResolverService resolverBy = ISInsurCalItemUniCodeResolverService.getResolverBy(k);

                            if (!CollectionUtils.isEmpty(v)) {
                                for (String field : v) {
                                    String uniCode = resolverBy.uniCode(field);
                                    if (unicodeErrMap != null) {
                                        String errMsg = unicodeErrMap.get(uniCode);
                                        // A fetch error for this dependency fails the file
                                        // outright and skips its remaining checks.
                                        if (errMsg != null) {
                                            this.errMap.put(fileId, errMsg);
                                            continue nextFile;
                                        }
                                    }
                                    // A fetched non-null value lets the check go on to the next
                                    // dependency field.
                                    if ((dependValueMap != null) && (dependValueMap.get(uniCode) != null)) {
                                        continue;
                                    }
                                    // FI dependencies use the failed-fetch wording, and other
                                    // categories use the value-not-found wording; either way the
                                    // file still goes to the engine.
                                    if ("FI".equals(k)) {
                                        this.fetchEmptyErrMap.put(fileId, ResManager.loadKDString("计算时，基数取值项目“{0}”取数失败", "BaseCalThread_4", "sit-sitcs-business", new Object[]{resolverBy.getUnicodeName(uniCode)}));

                                        continue nextFile;
                                    }
                                    this.fetchEmptyErrMap.put(fileId, ResManager.loadKDString("计算时，引用的“{0}”未找到值", "BaseCalThread_1", "sit-sitcs-business", new Object[]{resolverBy.getUnicodeName(uniCode)}));

                                    continue nextFile;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Removing these ids keeps files that already failed out of the engine call and out of
        // resultMap.
        paramIds.removeIf(paramId -> this.errMap.containsKey(Long.valueOf(paramId)));
    }
}
