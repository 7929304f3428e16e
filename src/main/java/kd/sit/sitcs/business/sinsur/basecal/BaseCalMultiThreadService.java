/*
 * Builds one BaseCalParam for a base calculation record and hands it, with the insured file ids,
 * to BaseCalThread, either running it inline or spreading it over a thread pool. cal() loads the
 * welfare payer to find its base calculation rule, then loads the rule version and formula
 * versions in force on startDate. It fills the param with item and fetch-item name maps and with
 * one formula entity per formula boid. The synchronous path returns the thread's result map, while
 * the asynchronous path queues one thread per slice of file ids and returns null without waiting.
 * The fields are set once by the constructor and only read by cal().
 */
package kd.sit.sitcs.business.sinsur.basecal;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.sdk.sit.hcsi.common.BaseCalFormulaEntity;
import kd.sdk.sit.hcsi.common.BaseCalParam;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitcs.business.sinsur.thread.BaseCalThread;

/**
 * @Description 基数计算 BO 处理类
 */
public class BaseCalMultiThreadService {

    private static final Log log = LogFactory.getLog(BaseCalMultiThreadService.class);

    /**
     * Slice size passed to SITListUtil.split on the asynchronous path, so each pooled
     * BaseCalThread receives one slice of fileIds rather than the whole list.
     */
    private static final int SPLITSIZE = 200;

    private Long recordId;
    private List<Long> fileIds;
    private Long welfarepayerId;
    private List<Long> sinsurtypeIds;
    private Boolean isSync;
    private Date startDate;


    /**
     * Values are cast without checks, so a wrong type throws ClassCastException here and a missing
     * key leaves the field null; a null isSync sends cal() down the asynchronous path.
     */
    public BaseCalMultiThreadService(Map<String, Object> params) {
        this.recordId = (Long) params.get("baseCalRecordId");
        this.fileIds = (List<Long>) params.get("fileIds");
        this.welfarepayerId = (Long) params.get("welfarepayerId");
        this.sinsurtypeIds = (List<Long>) params.get("sinsurtypeIds");
        this.isSync = (Boolean) params.get("isSync");
        this.startDate = (Date) params.get("startDate");
    }

    /**
     * 基础基数计算入口
     */
    public Map<String, Object> cal() {
        long startTime = System.currentTimeMillis();
        log.info("HCSI_BASECALREC BaseCalMultiThreadService.cal begin : recordId= {}",
            recordId);

        BaseCalParam param = new BaseCalParam();

        HRBaseServiceHelper welfarepayerHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObject welFarePayer = welfarepayerHelper.loadOne(welfarepayerId);
        // The rule id is read through the payer's basecalrule reference and must be known before
        // getBaseRule can pick the rule version for startDate.
        long baseCalRuleId = welFarePayer.getLong("basecalrule.id");
        // 基础组装 param : 记录id、基数规则、生效日期
        param.setStartDate(this.startDate);
        // 需要设置前台传入值进行数据初始化
        param.setRecordId(recordId);
        param.setSinsurtypeIds(sinsurtypeIds);
        param.setSync(isSync);
        param.setWelfarepayerId(welfarepayerId);
        // 获取项目id-名称 map
        setItemNameMap(param);
        // 获取提数项id-名称 map
        setFetchItemNameMap(param);
        // 传值基础配置到全局
        DynamicObject baseCalRule = getBaseRule(this.startDate, baseCalRuleId);
        // When no rule version is in force on startDate, neither the rule nor the formula map is
        // set on param, yet the threads below are still started.
        if (baseCalRule != null) {
            DynamicObjectCollection formulaColl = baseCalRule.getDynamicObjectCollection("entryentity");
            // Collects the formula boid from each rule entry; getFormulaDys then looks up the
            // version of each formula in force on the same date.
            List<Long> formuaBoIds = formulaColl.stream().map(formula -> formula.getLong("calformula.id")).collect(Collectors.toList());
            // 查询计算公式
            DynamicObject[] formulaVDys = this.getFormulaDys(this.startDate, formuaBoIds);
            param.setRule(baseCalRule);
            // 按公式 boid 组装公式实体
            Map<Long, BaseCalFormulaEntity> formulaMap = new HashMap<>(16);
            // Every formula version returned becomes an entity keyed by its boid.
            for (DynamicObject formulaDy : formulaVDys) {
                Long resultitemId = formulaDy.getLong("resultitemid");
                BaseCalFormulaEntity formulaEntity = new BaseCalFormulaEntity();
                // 组装 BaseCalFormula 实体
                formulaEntity.setId(formulaDy.getLong("boid"));
                formulaEntity.setResultItemId(resultitemId);
                // 所属险种
                formulaEntity.setSinsurtTypeId(formulaDy.getLong("insurtype.id"));
                // 初始化公式所需内容
                BaseCalHelper.assembleCalFormulaVO(formulaDy, formulaEntity, param);
                // putIfAbsent keeps the first entity seen for a boid, so if two versions of one
                // formula match the date filter, the later one is dropped.
                formulaMap.putIfAbsent(formulaDy.getLong("boid"), formulaEntity);
            }
            param.setFormulaMap(formulaMap);
        }
        // 1. 同步处理
        if (isSync != null && isSync) {
            try {
                // 获取 RequestContext 上下文参数（可继承多线程）
                BaseCalThread calThread = new BaseCalThread(RequestContext.get(), param, fileIds);
                return calThread.excute();
            } catch (Throwable e) {
                // Any Throwable, Errors included, is logged and rethrown as a KDBizException that
                // carries only the original message.
                log.error("HCSI_BASECALREC BaseCalMultiThreadService.cal: ", e);
                throw new KDBizException(
                    ResManager.loadKDString("程序异常：{0}", "BaseCalMultiThreadService_0", "sit-sitcs-business",
                        new Object[]{e.getMessage()}));
            }
        }
        // 2. 异步处理
        else {
            try {
                // For example, 450 file ids become slices of 200, 200 and 50 if split chunks by
                // size, giving three pooled threads.
                List<List<Long>> split = SITListUtil.split(fileIds, SPLITSIZE);

                // 获取 RequestContext 上下文参数（可继承多线程）
                for (List<Long> insuredFileIds : split) {
                    // Every slice's thread receives the same BaseCalParam instance, so the rule,
                    // formula map and name maps are shared by all running threads.
                    BaseCalThread calThread = new BaseCalThread(RequestContext.get(), param, insuredFileIds);
                    // 使用基数计算线程池
                    SITThreadPoolFactory.getSocialBaseCalThreadPool().execute(calThread);
                }
            } catch (Throwable e) {
                log.error("HCSI_BASECALREC BaseCalMultiThreadService.cal: ", e);
                throw new KDBizException(
                    ResManager.loadKDString("程序异常：{0}", "BaseCalMultiThreadService_0", "sit-sitcs-business",
                        new Object[]{e.getMessage()}));
            }
            // The elapsed time covers loading and queueing only, because the pooled threads are
            // not awaited before this log line.
            log.info("HCSI_BASECALREC BaseCalMultiThreadService.cal end : recordId= {}, cost time = {}",
                recordId, System.currentTimeMillis() - startTime);
        }
        // The asynchronous path always ends here, so callers get null rather than calculation
        // results.
        return null;
    }

    // 查询基数规则
    private DynamicObject getBaseRule(Date startDate, Long baseRuleId) {
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("sitbs_basecalrule");
        QFilter qFilter = new QFilter("boid", QCP.equals, baseRuleId);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and("bsed", QCP.less_equals, startDate);
        qFilter.and("bsled", QCP.large_equals, startDate);
        qFilter.and("datastatus", QCP.in, new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(),
            HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
        return ruleHelper.loadOne(
            "name,entryentity,entryentity.insuritem,entryentity.insuritem.group.id,entryentity.calformula",
            qFilter.toArray());
    }

    // 查询基数计算公式
    private DynamicObject[] getFormulaDys(Date startDate, List<Long> formuaIds) {
        HRBaseServiceHelper formulaHelper = new HRBaseServiceHelper("sitbs_sinsurformula");
        QFilter qFilter = new QFilter("boid", QCP.in, formuaIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and("bsed", QCP.less_equals, startDate);
        qFilter.and("bsled", QCP.large_equals, startDate);
        qFilter.and("datastatus", QCP.in, new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
        return formulaHelper.load("id,boid,hisversion,name,dependentcalitem,dependentfunc,dependentdatagrade,executeexp,insurtype,"
                + "resultitemid,resultitemuniquecode,resultitemdatalength,resultitemdatatype,resultitemscale,"
                + "dependentcalitemforfunc,dependentcalitemfordg",
            qFilter.toArray());
    }

    /**
     * Loads every insurance item's id and name into a map keyed by the id as a string and stores
     * it on param.
     */
    private void setItemNameMap(BaseCalParam param) {
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("sitbs_insuranceitem");
        // A not-null filter on id matches every row, so the map covers all items and not only
        // those used by the rule.
        QFilter filter = new QFilter("id", QCP.is_notnull, "");
        DynamicObjectCollection items = itemHelper.queryOriginalCollection("id,name", filter.toArray());
        Map<String, String> itemNameMap = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            itemNameMap.put(String.valueOf(item.getLong("id")), item.getString("name"));
        }
        param.setItemNameMap(itemNameMap);
    }

    /**
     * Same full-table id-to-name load as setItemNameMap, but for base fetch items, stored
     * separately on param.
     */
    private void setFetchItemNameMap(BaseCalParam param) {
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("sitbs_basefetchitem");
        QFilter filter = new QFilter("id", QCP.is_notnull, "");
        DynamicObjectCollection items = itemHelper.queryOriginalCollection("id,name", filter.toArray());
        Map<String, String> itemNameMap = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            itemNameMap.put(String.valueOf(item.getLong("id")), item.getString("name"));
        }
        param.setFetchItemNameMap(itemNameMap);
    }
}
