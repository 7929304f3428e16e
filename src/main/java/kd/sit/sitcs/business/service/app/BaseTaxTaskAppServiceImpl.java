/*
 * Manages personal income tax tasks for one product line, whose entity names are all built by
 * prefixing appId. During a calculation it finds or creates the raw calculation task. It routes
 * incoming parameter rows, grouped by tax unit, to tax tasks: first from units already mapped in
 * the context, then from tasks queried by pay date, and last from tasks created remotely from
 * templates. It can also add tax categories to a task, and for locally calculated tasks it
 * re-resolves calculation rule and formula versions. All results and failures go into the shared
 * TaxCalContext, whose maps are filled in place, and saving a task's categories also rebuilds that
 * task's snapshot of net tax algorithms.
 */
package kd.sit.sitcs.business.service.app;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.business.util.MultiLangHelper;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.CalRuleEntity;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.DateRange;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SitBaseUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.app.TaxTaskAppService;
import kd.sit.sitcs.business.formula.TaxCalFormulaServiceHelper;

import org.apache.commons.collections.MapUtils;

/**
 * 个税任务实现的抽象类,用于实现个税任务的不同产品线实现的逻辑
 */
public abstract class BaseTaxTaskAppServiceImpl implements TaxTaskAppService {
    /**
     * Product line id that prefixes every entity name built here ("_rawcaltask", "_taxtask",
     * "_taxtasksnapshot") and that selects the target of remote service calls.
     */
    private final String appId;
    private static final Log LOGGER = LogFactory.getLog(BaseTaxTaskAppServiceImpl.class);

    protected BaseTaxTaskAppServiceImpl(String appId) {
        this.appId = appId;
    }

    public String name() {
        // Service name is appId followed by a fixed suffix; for example appId "abc" gives
        // "abcTaxTaskAppService".
        return this.appId + "TaxTaskAppService";
    }

    @Override
    public DynamicObject findOrCreateRawTask(TaxCalContext taxCalContext) {
        // A raw task is identified by the pair of source type ("rawtype") and task number, so two
        // sources can share a number without colliding.
        String taskRawEntityName = appId + "_rawcaltask";
        HRBaseServiceHelper helper = new HRBaseServiceHelper(taskRawEntityName);
        String srcType = taxCalContext.getSrcType();
        String calTaskNumber = taxCalContext.getCalTaskNumber();
        QFilter qFilterWithSrcType = new QFilter("rawtype", QCP.equals, srcType);
        QFilter qFilterWithTaskNumber = new QFilter("number", QCP.equals, calTaskNumber);
        // Returns null when no record matches both filters, which sends control into the create
        // branch.
        DynamicObject object = SitDataServiceHelper.commonQueryOne(new PropertiesQueryInfo(taskRawEntityName), qFilterWithSrcType, qFilterWithTaskNumber);
        if (object == null) {
            // A new record takes every header field from the context; the belong start and end
            // dates come from fix parameters converted to Date.
            object = helper.generateEmptyDynamicObject();
            object.set("rawtype", srcType);
            object.set("number", calTaskNumber);
            object.set("name", taxCalContext.getCalTaskName());
            object.set("paydate", taxCalContext.getPayDate());
            object.set("belongstartdate", BaseDataConverter.convert(taxCalContext.getFixParam("belongStartDate"), Date.class));
            object.set("belongenddate", BaseDataConverter.convert(taxCalContext.getFixParam("belongEndDate"), Date.class));
            // Creation-time system properties are filled before the first save; the update branch
            // below does not repeat this.
            SitBaseUtil.initSystemProp4Create(object);
            // 只有创建才获取新的，否则不覆盖
            helper.saveOne(object);
        } else {
            // An existing record is changed only while its pay date is empty; once filled, later
            // calls leave pay date, belong dates and name as they are, so the first caller's
            // values persist.
            if (object.get("paydate") == null) {
                object.set("paydate", taxCalContext.getPayDate());
                object.set("belongstartdate", BaseDataConverter.convert(taxCalContext.getFixParam("belongStartDate"), Date.class));
                object.set("belongenddate", BaseDataConverter.convert(taxCalContext.getFixParam("belongEndDate"), Date.class));
                helper.saveOne(object);
            }
        }
        // The id is published on the context for later steps; on the create path it is read after
        // saveOne.
        taxCalContext.setRawTaskId(object.getLong("id"));
        return object;
    }

    @Override
    public List<TaxTaskEntity> queryTaxTasks(Set<Long> taxUnitIds, Date payDate) {
        // Matches tasks that contain any of the given units and whose tax period covers payDate,
        // both ends inclusive; a payDate equal to taxenddate still matches.
        return queryTaxTasks(Lists.newArrayList(
                new QFilter("taxtaskunitentry.taxunit.id", "in", taxUnitIds)
                , new QFilter("taxstartdate", QCP.less_equals, payDate)
                , new QFilter("taxenddate", QCP.large_equals, payDate)));
    }

    @Override
    public List<TaxTaskEntity> queryTaxTasks(Collection<Long> taxTaskIds) {
        // Plain id lookup, sharing the same field list and entity building as the filter-based
        // query.
        return queryTaxTasks(Lists.newArrayList(new QFilter("id", "in", taxTaskIds)));
    }

    @Override
    public void addCategoryForTask(TaxTaskEntity taxTaskEntity, TaxCalContext taxCalContext,
                                   Set<Long> newTaxCategories) {
        // newTaxCategories may be changed by this method: on the missing-rule path it is reduced
        // to the categories that lack a rule.
        LOGGER.info("all newTaxCategories is {}", newTaxCategories.toString());
        // Maps each category to add to the record that will be attached: its single current
        // calculation rule for local tasks, or the tax category record itself otherwise.
        Map<Long, DynamicObject> newTaxCategoryToCalRuleMap = Maps.newHashMapWithExpectedSize(newTaxCategories.size());
        // Local calculation requires exactly one current, enabled calculation rule per new
        // category; any violation fails the whole task and returns before anything is saved.
        if (taxTaskEntity.isLocalCal()) // 本地计算
        {
            DynamicObject[] calRuleDys = getCalRuleBOByTaxTaskAndTaxCategory(taxTaskEntity, newTaxCategories);
            // No rule at all for any requested category: every requested category is named in the
            // failure message.
            if (calRuleDys == null || calRuleDys.length <= 0) {
                taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_RULE_FAIL.of(ResManager.loadKDString("添加的{0}个税种类在编码为{1}个税任务中没有有效的计算规则！", "BaseTaxTaskAppServiceImpl_1", "sit-sitcs-business"
                        , getCategoriesName(newTaxCategories)
                        , taxTaskEntity.getNumber()
                )), taxTaskEntity.getId());
                LOGGER.info("no available calruleDys found in taxtask = {} ", taxTaskEntity.getId());
                return;
            } else {
                LOGGER.info("calRuleDys idList is {} and taxtask is {} ", Arrays.stream(calRuleDys).map(dy -> dy.getLong("id")).collect(Collectors.toList()), taxTaskEntity.getId());
            }
            // Grouping rules by category exposes categories that have several current rules.
            Map<Long/*taxcategoryId*/, List<DynamicObject>> calRuleDysOfCategory =
                    Arrays.stream(calRuleDys).collect(Collectors.groupingBy(dy -> dy.getLong("taxcategory.id")));
            Set<Long> taxCategoriesWithMulCalRuleIdSet = Sets.newHashSetWithExpectedSize(calRuleDysOfCategory.size());
            for (Map.Entry<Long/*taxcategoryId*/, List<DynamicObject>> entry : calRuleDysOfCategory.entrySet()) {
                // A category with two or more rules, e.g. rules 11 and 12 both for category 5,
                // puts 5 into the duplicate set.
                if (!CollectionUtils.isEmpty(entry.getValue()) && entry.getValue().size() > 1) {
                    taxCategoriesWithMulCalRuleIdSet.add(entry.getKey());
                }
            }
            if (!CollectionUtils.isEmpty(taxCategoriesWithMulCalRuleIdSet)) {
                taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_RULE_FAIL.of(ResManager.loadKDString("添加的{0}个税种类在编码为{1}个税任务中存在多个有效的计算规则！", "BaseTaxTaskAppServiceImpl_5", "sit-sitcs-business"
                        , getCategoriesName(taxCategoriesWithMulCalRuleIdSet)
                        , taxTaskEntity.getNumber()
                )), taxTaskEntity.getId());
                return; // 不允许有多个有效的计算规则
            }
            // After the duplicate check each category has at most one rule, so putIfAbsent simply
            // fills the map.
            for (DynamicObject calRuleDy : calRuleDys) {
                long taxCategoryId = calRuleDy.getLong("taxcategory.id");// 每个税种类别下边只有一个有效的计算规则
                newTaxCategoryToCalRuleMap.putIfAbsent(taxCategoryId, calRuleDy);
            }
            // A size mismatch means some requested categories got no rule. removeAll leaves only
            // those in the caller's set, so the message names just them; e.g. requested {1,2,3}
            // with rules for {1,3} leaves {2}.
            if (newTaxCategoryToCalRuleMap.size() != newTaxCategories.size()) {
                newTaxCategories.removeAll(newTaxCategoryToCalRuleMap.keySet());
                taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_RULE_FAIL.of(ResManager.loadKDString("添加的{0}个税种类在编码为{1}个税任务中没有有效的计算规则！", "BaseTaxTaskAppServiceImpl_1", "sit-sitcs-business"
                        , getCategoriesName(newTaxCategories)
                        , taxTaskEntity.getNumber()
                )), taxTaskEntity.getId());
                LOGGER.info("newTaxCategoryToCalRuleMap.keySet.toString is {}", newTaxCategoryToCalRuleMap.keySet().toString());
                LOGGER.info("no match calrule newTaxCategories is {}", newTaxCategories.toString());
                return;
            }
        } else {// 纳税口径
            // Non-local tasks need no rule: the category records are attached directly, and ids
            // not found in the database are simply left out of the map.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_taxcategory");
            // 查询纳税口径的税种
            DynamicObject[] taxCategoryDys = helper.query("id,number,name,group,taxpayertype",
                    new QFilter[]{new QFilter("id", "in", newTaxCategories)});
            Arrays.stream(taxCategoryDys).forEach(dy -> newTaxCategoryToCalRuleMap.put(dy.getLong("id"), dy));
        }
        // An empty map, e.g. when none of the non-local category ids exist, skips the save,
        // snapshot and context update.
        if (!CollectionUtils.isEmpty(newTaxCategoryToCalRuleMap)) {

            // The task is reloaded with all three entry collections, so saving it back keeps
            // existing entries intact.
            String entityNameOftaxtask = this.appId + "_taxtask";
            HRBaseServiceHelper taxTaskService = new HRBaseServiceHelper(entityNameOftaxtask);
            PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(entityNameOftaxtask);
            propertiesQueryInfo.addSubProp("taxtaskcatgentry",
                    new String[]{"seq", "taxcategory", "taxdatanum", "calrule", "calrulebo", "taxcategory.group", "taxcategory.taxpayertype"});
            propertiesQueryInfo.addSubProp("taxtaskitemdetail",
                    new String[]{"taxitem", "splitalgo"});
            propertiesQueryInfo.addSubProp("taxtaskunitentry",
                    new String[]{"taxunit", "declarestatus", "taxfilenum", "taxdatanum"});

            String fieldsOfTaxTask = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo,
                    SitDataServiceHelper.DEFAULT_FILTER);

            DynamicObject taxTaskDy = taxTaskService.queryOne(fieldsOfTaxTask
                    , new QFilter[]{new QFilter("id", "=", taxTaskEntity.getId())});

            // 查询对应的税目
            DynamicObject[] taxItemDys = getTaxItemsByTaxCategoryIds(newTaxCategoryToCalRuleMap.keySet());
            // Tax items for all new categories were queried once above; each category's loop below
            // picks out its own items.
            DynamicObjectCollection taxTaskCatgEntryDys = taxTaskDy.getDynamicObjectCollection("taxtaskcatgentry");

            List<TaxCategoryEntity> categoryEntityList = taxTaskEntity.getTaxCategoryEntityList();

            // New entries continue the sequence after existing ones; with 3 existing entries the
            // new ones get seq 4, 5 and so on.
            int index = taxTaskCatgEntryDys.size() + 1;
            for (Map.Entry<Long, DynamicObject> entry : newTaxCategoryToCalRuleMap.entrySet()) {
                DynamicObject taxTaskCatgEntryDy = taxTaskCatgEntryDys.addNew(); // 明细附属属性
                // A zero taxdatanum also makes the snapshot logic treat the category as needing
                // its algorithm refreshed.
                taxTaskCatgEntryDy.set("taxdatanum", 0); // 添加的新的税种，则为0
                if (taxTaskEntity.isLocalCal()) {
                    // For local tasks the category is taken from the rule's own taxcategory,
                    // keeping entry and rule consistent.
                    taxTaskCatgEntryDy.set("calrulebo", entry.getValue()); // 取值的是计算规则的boid
                    taxTaskCatgEntryDy.set("taxcategory", entry.getValue().get("taxcategory"));
                } else {
                    taxTaskCatgEntryDy.set("taxcategory", entry.getValue());
                }
                taxTaskCatgEntryDy.set("seq", index++);// 当前数据的序号+1

                // 设置 依赖taxCatgEntity 信息
                TaxCategoryEntity categoryEntity = new TaxCategoryEntity();
                // The in-memory entity list gets the category right away; initBy after the save
                // rebuilds the entity from the saved object.
                categoryEntityList.add(categoryEntity);

                if (taxTaskEntity.isLocalCal()) {
                    categoryEntity.setId(entry.getValue().getLong("taxcategory.id"));
                    categoryEntity.setNumber(entry.getValue().getString("taxcategory.number"));
                    categoryEntity.setName(entry.getValue().getLocaleString("taxcategory.name"));
                    categoryEntity.setTaxpayerTypeId(entry.getValue().getLong("taxcategory.taxpayertype.id"));
                } else {
                    categoryEntity.setId(entry.getValue().getLong("id"));
                    categoryEntity.setNumber(entry.getValue().getString("number"));
                    categoryEntity.setName(entry.getValue().getLocaleString("name"));
                    categoryEntity.setTaxpayerTypeId(entry.getValue().getLong("taxpayertype.id"));
                }

                // Per-category map from tax item id to split algorithm implementation key, held on
                // the task entity.
                Map<Long, String> taxItemSplitEntityMap = taxTaskEntity.getTaxItemSplitEntityMap(entry.getKey()); // 每个税种对应的税目初始化Map
                /* 维护个税任务的税目明细数据 */
                DynamicObjectCollection taxItemEntDys = taxTaskCatgEntryDy.getDynamicObjectCollection("taxtaskitemdetail");
                // A tax item gets a detail row and a split entry only when its multi-select
                // "taxcategories" (ids in fbasedataid_id) contains this category.
                for (DynamicObject taxItemDy : taxItemDys) {
                    DynamicObjectCollection taxCategories = taxItemDy.getDynamicObjectCollection("taxcategories");
                    Set<Long> taxCategoriesIds = taxCategories.stream().map(
                            dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    if (taxCategoriesIds.contains(entry.getKey())) {
                        DynamicObject emptyTaxItemDynamicObject = taxItemEntDys.addNew();
                        emptyTaxItemDynamicObject.set("taxitem", taxItemDy);
                        emptyTaxItemDynamicObject.set("splitalgo", taxItemDy.getDynamicObject("splitalgo"));
                        long itemId = taxItemDy.getLong("id");
                        taxItemSplitEntityMap.put(itemId, taxItemDy.getString("splitalgo.implclasskey"));// -- 内存中的个税任务条目的分摊没有保存到数据库中
                    }
                }
            }

            // 事物调用保存
            TXHandle required = TX.required();
            try {
                taxTaskService.saveOne(taxTaskDy);// 保存个税任务
                // The context records the new categories only after the save has succeeded.
                taxCalContext.addNewTaxCategories(taxTaskEntity.getId(), newTaxCategoryToCalRuleMap.keySet());
                createTaxTaskSnapshot(new DynamicObject[]{taxTaskDy});// 根据创建或者修改个税任务生成或者修改快照
                taxTaskEntity.initBy(taxTaskDy); // 重新组织taxtask对象
            } catch (Exception e) {
                String message = ResManager.loadKDString("个税任务添加种类失败。", "BaseTaxTaskAppServiceImpl_4", "sit-sitcs-business");
                taxCalContext.taxTaskFail(CalFailTypeEnum.TAX_TASK_ADD_CAT_FAIL.of(message), taxTaskEntity.getId());
                // 事务回滚
                required.markRollback();
            } finally {
                // 事务提交
                required.close();
            }
        }
    }

    @Override
    public void addCategoryForTask(TaxCalContext context, Map<Long/*taxtaskid*/, Set<Long>> addCatOfTask) {
        // Each task is taken from the context, so it must already be registered there;
        // addCatAndItems runs even after a failed addition, republishing the task's categories and
        // items.
        for (Map.Entry<Long/*taxtaskid*/, Set<Long>> entry : addCatOfTask.entrySet()) {
            TaxTaskEntity taskEntity = context.getTaskById(entry.getKey());
            addCategoryForTask(taskEntity, context, entry.getValue());
            context.addCatAndItems(taskEntity);
        }
    }

    /**
     * 个税任务加载快照中的纳税算法
     */
    @Override
    public void loadNetTaxAlgo(Map<Long/*taxTaskId*/, TaxTaskEntity> taskEntityMap) {
        // Builds, per task, a map from tax category id to the net tax algorithm expression stored
        // in the task's snapshot.
        String entityNameOfTaxTaskSnapshot = this.appId + "_taxtasksnapshot";
        HRBaseServiceHelper taxTaskSnapshotService = new HRBaseServiceHelper(entityNameOfTaxTaskSnapshot);
        QFilter qFilter = new QFilter("taxtask.id", "in", taskEntityMap.keySet());
        // 1. 拉取所有的个税快照
        DynamicObject[] taxTaskSnapshotDys = taxTaskSnapshotService.query("id,taxtask,taxtasksnapent,taxtasksnapent.taxcategory,taxtasksnapent.expression",
                new QFilter[]{qFilter});
        Map<Long/*taxTaskId*/, Map<Long, /*taxCategoryId*/String /*expression value*/>> allAlgosMap = new HashMap<>(taskEntityMap.size());
        // 2. 转换为map
        for (DynamicObject taxTaskSnapshotDy : taxTaskSnapshotDys) {
            DynamicObjectCollection entryDys = taxTaskSnapshotDy.getDynamicObjectCollection("taxtasksnapent");
            Map<Long, String> netTaxAlgoMap = new HashMap<>(entryDys.size());
            entryDys.forEach(entryDy -> {
                netTaxAlgoMap.put(entryDy.getLong("taxcategory.id"), entryDy.getString("expression"));// 将快照的税种-->纳税算法
            });
            // If a task has several snapshots, the last one read replaces earlier ones.
            allAlgosMap.put(taxTaskSnapshotDy.getLong("taxtask.id"), netTaxAlgoMap);
        }
        // 3. 设置转换
        for (TaxTaskEntity taxTaskEntity : taskEntityMap.values()) {
            Long taxTaskId = taxTaskEntity.getId();
            // A task without a snapshot gets a null algorithm map.
            taxTaskEntity.setNetTaxAlgoMap(allAlgosMap.get(taxTaskId));
        }
    }

    @Override
    public Map<Long, List<Map<String, Object>>> matchTaskForCalParams(TaxCalContext context, final Map<Long/*taxUnitId*/, List<Map<String, Object>>/*params*/> dataListOfTaxUnit) {
        // Result maps task id to its parameter rows. The input map is consumed: units that are
        // routed or failed are removed, so whatever remains at each step still needs a task.
        Map<Long, List<Map<String, Object>>> result = Maps.newHashMapWithExpectedSize(8);
        if (CollectionUtils.isEmpty(dataListOfTaxUnit)) {
            return result;
        }
        // Unit-to-task mapping kept in the context from earlier batches; checking it first avoids
        // querying again for known units.
        Map<Long, Long> taxTaskOfUnit = context.computeTaxTaskOfUnitIfAbsent(0);
        // Row counts per task; key 0 collects rows that found no task.
        Map<Long/*taskId*/, Integer> dataNumOfTask = context.dataNumOfTask();
        CalFailTypeEnum.FailInstance mgsUnitDeclared = CalFailTypeEnum.TAX_UNIT_IN_TASK_DECLARED.of(ResManager.loadKDString("个税任务对应的纳税单位已经申报。", "TaxCalHandler_6", "sit-sitcs-business"));
        Iterator<Map.Entry<Long/*taxUnitId*/, List<Map<String, Object>>/*params*/>> iterator = dataListOfTaxUnit.entrySet().iterator();
        while (iterator.hasNext()) {// 5. 数据按照个税任务进行分组、（并去除失败的参数）
            Map.Entry<Long/*taxUnitId*/, List<Map<String, Object>>/*params*/> entry = iterator.next();
            Long taskId = taxTaskOfUnit.get(entry.getKey());
            List<Map<String/*key*/, Object/*value*/>> dataList = entry.getValue();
            // Rows of a known unit are counted against its task before any failure check, so
            // failed rows are still counted.
            if (taskId != null) {
                Integer num = dataNumOfTask.computeIfAbsent(taskId, ky -> 0);
                dataNumOfTask.put(taskId, num + dataList.size());
                // A task that already failed fails all of this unit's rows with the same message,
                // and the rows are not routed.
                BizMessage message = context.taxTaskFailMsg(taskId);
                if (message != null) {
                    for (Map<String/*key*/, Object/*value*/> datum : dataList) {
                        context.doBizFailByDataKey(message, MapUtils.getString(datum, "srcDataKey"));
                    }
                    continue;
                }
                TaxTaskEntity task = context.getTaskById(taskId);
                // A unit already declared in its task cannot take new data; every row fails with
                // the declared message.
                if (YesOrNoEnum.isYes(task.getTaxUnitMap().get(entry.getKey()).getDeclareStatus())) {
                    for (Map<String/*key*/, Object/*value*/> datum : dataList) {
                        context.doBizFailByDataKey(mgsUnitDeclared, MapUtils.getString(datum, "srcDataKey"));
                    }
                    continue;
                }
                // Rows of a usable unit are appended to the task's list, and the entry is removed
                // so the later steps ignore this unit.
                List<Map<String/*key*/, Object/*value*/>> list = result.computeIfAbsent(taskId, ky -> Lists.newLinkedList());
                list.addAll(dataList);
                iterator.remove();
            }
        }
        // Every unit was resolved from the cache, so no query is needed.
        if (CollectionUtils.isEmpty(dataListOfTaxUnit)) {// 6. 任务税单位Map获取不到对应的任务信息
            return result;
        }
        // Remaining units look for tasks by the context's pay date; matching tasks are registered
        // and their units' rows routed.
        List<TaxTaskEntity> taxTaskEntities = queryTaxTasks(dataListOfTaxUnit.keySet(), context.getPayDate());// 7. 获取对应的纳税官单位的个税任务
        String messageTaskNotExists = ResManager.loadKDString("纳税单位{0}对应的个税任务不存在。", "TaxCalHandler_0", "sit-sitcs-business");
        BizMessage msgTaskNotExists = CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(messageTaskNotExists);
        BizMessage msgTaskTaskEnd = CalFailTypeEnum.TAX_TASK_STATUS_ERROR.of(ResManager.loadKDString("个税任务已经结束。", "TaxCalHandler_5", "sit-sitcs-business"));
        if (!CollectionUtils.isEmpty(taxTaskEntities)) {// 8. addTaxTask
            addTaskToContext(context, dataListOfTaxUnit, result, taxTaskOfUnit, dataNumOfTask, taxTaskEntities, msgTaskNotExists, msgTaskTaskEnd);
        }
        // Units still without a task ask the remote service to create tasks from templates for the
        // current tax period; the keys of its "data" map are new task ids, which are queried and
        // routed the same way.
        if (!CollectionUtils.isEmpty(dataListOfTaxUnit)) { // 9. 集中式应用需要根据路由进行跨应用调用
            long periodId = context.getTaxPeriod().getId();
            Map<String, Object> res = (Map<String, Object>) SITMServiceUtils.invokeSITService(appId, "ITaxTaskService", "creatTaxTaskByTaxTaskTpl", new Object[]{periodId, dataListOfTaxUnit.keySet()});
            Map<Long, Set<Long>> data = (Map<Long, Set<Long>>) res.get("data");
            if (!CollectionUtils.isEmpty(data)) {
                taxTaskEntities = queryTaxTasks(data.keySet());
                addTaskToContext(context, dataListOfTaxUnit, result, taxTaskOfUnit, dataNumOfTask, taxTaskEntities, msgTaskNotExists, msgTaskTaskEnd);
            }
        }
        if (!CollectionUtils.isEmpty(dataListOfTaxUnit)) {
            // Leftover units fail as having no task and their rows are counted under key 0; e.g.
            // two leftover units with 3 and 2 rows add 5.
            int num = dataNumOfTask.computeIfAbsent(0L, ky -> 0);
            for (Map.Entry<Long/*taxUnitId*/, List<Map<String, Object>>/*params*/> entry : dataListOfTaxUnit.entrySet()) {// 10. 对于没有找到任务的失败处理。
                BizMessage msgUnitNoTask = CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(ResManager.loadKDString("纳税单位{0}对应的个税任务不存在。",
                        "TaxCalHandler_0", "sit-sitcs-business", context.taxUnitNames(new Long[]{entry.getKey()})));
                context.taxUnitFail(msgUnitNoTask, entry.getKey());
                List<Map<String/*key*/, Object/*value*/>> list = entry.getValue();
                num += list.size();
                dataNumOfTask.put(0L, num);
                for (Map<String, Object> datum : list) {
                    context.doBizFailByDataKey(msgUnitNoTask, MapUtils.getString(datum, "srcDataKey"));
                }
            }
        }
        return result;
    }

    protected void addTaskToContext(TaxCalContext context, Map<Long/*taxUnitId*/, List<Map<String, Object>>/*params*/> dataListOfTaxUnit,
                                    Map<Long/*taskId*/, List<Map<String, Object>>> result, Map<Long/*taxUnitId*/, Long/*taskId*/> taxTaskOfUnit,
                                    Map<Long/*taskId*/, Integer> dataNumOfTask, List<TaxTaskEntity> taxTaskEntities,
                                    BizMessage msgTaskNotExists, BizMessage msgTaskTaskEnd) {
        // Registers the given tasks in the context's task map, marks the context changed, and
        // routes each task's units' rows into result or fails them.
        Map<Long, TaxTaskEntity> taskEntityMap = context.computeTaxTaskIfAbsent(0);
        context.changed();
        for (TaxTaskEntity taskEntity : taxTaskEntities) {// 8. 添加查询到的个税任务
            context.addCatAndItems(taskEntity);
            Long taskId = taskEntity.getId();
            taskEntityMap.put(taskId, taskEntity);
            Map<Long, TaxUnitEntity> unitMap = taskEntity.getTaxUnitMap();
            // Running count for this task, increased as each unit's rows are removed from the
            // input map.
            int num = dataNumOfTask.computeIfAbsent(taskId, ky -> 0);
            // An ended task fails the task and all its units; rows of those units are removed from
            // the input, counted and failed.
            if (taskEntity.isEnd()) {// 个税任务已经结束
                context.taxTaskFail(msgTaskTaskEnd, taskId);
                for (Map.Entry<Long, TaxUnitEntity> entry : unitMap.entrySet()) {
                    context.taxUnitFail(msgTaskTaskEnd, entry.getKey());
                    List<Map<String/*key*/, Object/*value*/>> list = dataListOfTaxUnit.remove(entry.getKey());
                    if (list != null) {
                        num += list.size();
                        dataNumOfTask.put(taskId, num);
                        for (Map<String, Object> map : list) {
                            context.doBizFailByDataKey(msgTaskTaskEnd, MapUtils.getString(map, "srcDataKey"));
                        }
                    }
                }
            } else {
                // An active task gets a fresh list in result, filled only with rows of units that
                // have no recorded failure.
                List<Map<String/*key*/, Object/*value*/>> dataOfTask = Lists.newLinkedList();
                result.put(taskId, dataOfTask);
                for (Map.Entry<Long, TaxUnitEntity> entry : unitMap.entrySet()) {
                    Long taxUnitId = entry.getKey();
                    // Every unit of the task is mapped, even without rows in this batch, so later
                    // batches resolve it from the context cache.
                    taxTaskOfUnit.put(taxUnitId, taskId);
                    TaxUnitEntity value = entry.getValue();
                    // A declared unit is failed on the context here; the failure lookup just below
                    // then fails its rows instead of routing them.
                    if (YesOrNoEnum.isYes(value.getDeclareStatus())) {
                        context.taxUnitFail(CalFailTypeEnum.TAX_UNIT_IN_TASK_DECLARED.of(ResManager.loadKDString("个税任务对应的纳税单位已经申报。", "TaxCalHandler_6", "sit-sitcs-business")), entry.getKey());
                    }
                    List<Map<String/*key*/, Object/*value*/>> list = dataListOfTaxUnit.remove(taxUnitId);
                    if (list != null) {
                        num += list.size();
                        dataNumOfTask.put(taskId, num);
                        // Any failure already recorded for the unit, including one set just above,
                        // fails its rows; otherwise they join the task's data.
                        BizMessage message = context.taxUnitFailMsg(entry.getKey());
                        if (message != null) {
                            for (Map<String/*key*/, Object/*value*/> datum : list) {
                                context.doBizFailByDataKey(message, MapUtils.getString(datum, "srcDataKey"));
                            }
                        } else {
                            dataOfTask.addAll(list);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void checkCalRuleAndReplace(Map<Long/*task id*/, TaxTaskEntity> taskEntityMap, TaxCalContext taxCalContext) {
        // Only locally calculated tasks have calculation rules and formulas to re-resolve.
        for (TaxTaskEntity taxTaskEntity : taskEntityMap.values()) {
            if (taxTaskEntity.isLocalCal()) {
                confirmCalRuleVersion4Task(taxTaskEntity, taxCalContext);
            }
        }
    }

    public void createTaxTaskSnapshot(DynamicObject[] taskTaskDys) {
        // Tasks are keyed by id, keeping the first on duplicate ids; each is compared with its
        // existing snapshot, found by task id.
        Map<Long, DynamicObject> currTaxTaskDyMap = Arrays.stream(taskTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(this.appId + "_taxtasksnapshot");
        QFilter filter = new QFilter("taxtask.id", "in", currTaxTaskDyMap.keySet());
        DynamicObject[] taxTaskSnapDys = helper.query("id,taxtask,taxtasksnapent.taxcategory,taxtasksnapent.expression,taxtasksnapent.taxitem,creator,createtime,modifier,modifytime", new QFilter[]{filter});
        Map<Long, DynamicObject> taxTaskSnapshotDyMap = Arrays.stream(taxTaskSnapDys).collect(Collectors.toMap(dy -> dy.getLong("taxtask.id"), dy -> dy, (k1, k2) -> k1));
        for (Map.Entry<Long, DynamicObject> entry : currTaxTaskDyMap.entrySet()) {
            modifySnapShot(entry.getValue(), taxTaskSnapshotDyMap.getOrDefault(entry.getKey(), null), helper);
        }
    }

    /**
     * Compares categories in the snapshot with those on the task to find categories to add, to
     * refresh (taxdatanum 0) and to delete, then applies all changes in one save.
     */
    private void modifySnapShot(DynamicObject currTaxTaskDy, DynamicObject taxTaskSnapshotDy, HRBaseServiceHelper helper) {
        // 个税快照上的已有税种类别
        List<DynamicObject> oldTaxCategoryList = taxTaskSnapshotDy.getDynamicObjectCollection("taxtasksnapent")
                .stream().map(dy -> dy.getDynamicObject("taxcategory")).collect(Collectors.toList());
        Map<Long, DynamicObject> oldTaxCategoryDys = oldTaxCategoryList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        // 个税任务上的已有税种类别
        List<DynamicObject> newTaxCategoryList = currTaxTaskDy.getDynamicObjectCollection("taxtaskcatgentry")
                .stream().map(dy -> dy.getDynamicObject("taxcategory")).collect(Collectors.toList());
        Map<Long, DynamicObject> newTaxCategoryDys = newTaxCategoryList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        // 个税任务taxCatgEntry中taxDataNum为0的taxCategory
        List<DynamicObject> updateTaxCategoryList = currTaxTaskDy.getDynamicObjectCollection("taxtaskcatgentry").stream()
                .filter(entry -> entry.getInt("taxdatanum") == 0) // 2.个税任务的申报人数为0或者为空、包括新增的
                .map(e -> e.getDynamicObject("taxcategory")).collect(Collectors.toList());

        Map<Long, DynamicObject> updateTaxCategoryDys = updateTaxCategoryList.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        HRBaseServiceHelper splitAlgoHelper = new HRBaseServiceHelper("sitbs_nettaxalgo");
        // 要添加进快照的新的和更新的税种类别
        Map<Long, String> addTaxCategoryAndSplitAlgoMap = getAddTaxCategoryAndSplitAlgoMap(oldTaxCategoryDys, newTaxCategoryDys, updateTaxCategoryDys, splitAlgoHelper);
        // 要删除的个税任务的税种类别
        Set<Long> deleteTaxCategoryIds = getDeleteTaxCategoryIds(oldTaxCategoryDys, newTaxCategoryDys);
        // 要添加进快照的新的和更新的税种类别->税目列表
        Map<Long, List<DynamicObject>> addTaxCategoryAndTaxItemMap = null;
        // Tax items are needed only for categories being added or refreshed, so the map is trimmed
        // to the keys of the algorithm map.
        if (!CollectionUtils.isEmpty(addTaxCategoryAndSplitAlgoMap)) {
            addTaxCategoryAndTaxItemMap = getTaxCategoryAndTaxItemMap(newTaxCategoryList);
            addTaxCategoryAndTaxItemMap.entrySet().removeIf(entry -> !addTaxCategoryAndSplitAlgoMap.containsKey(entry.getKey()));
        }
        // 更新快照
        doModifySnapShot(currTaxTaskDy, addTaxCategoryAndSplitAlgoMap, addTaxCategoryAndTaxItemMap, deleteTaxCategoryIds, helper);
    }

    /**
     * 获取税种类别->税目的映射
     */
    private Map<Long, List<DynamicObject>> getTaxCategoryAndTaxItemMap(List<DynamicObject> taxCategories) {
        // Categories are de-duplicated by id; a category with no tax items maps to an empty list.
        Map<Long, DynamicObject> taxCategoryMap = taxCategories.stream()
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (k1, k2) -> k1));
        // 根据税种类别获取对应的税目
        DynamicObject[] taxItemDys = getTaxItemsByTaxCategoryIds(taxCategoryMap.keySet());
        // 税种类别->税目的映射
        Map<Long, Map<Long, DynamicObject>> taxCateToTaxItemMap = handleTaxItemDys(taxItemDys);
        // 最后返回的结果集
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> entry : taxCategoryMap.entrySet()) {
            Long taxCategoryId = entry.getKey();
            Map<Long, DynamicObject> taxItemMap = taxCateToTaxItemMap.get(taxCategoryId);
            if (taxItemMap != null) {
                List<DynamicObject> taxItemList = new ArrayList<>(taxItemMap.values());
                result.put(taxCategoryId, taxItemList);
            } else {
                result.put(taxCategoryId, new ArrayList<>());
            }
        }
        return result;
    }

    /**
     * 根据所有的税目构建 税种类别->税目的映射
     */
    private Map<Long, Map<Long, DynamicObject>> handleTaxItemDys(DynamicObject[] taxItemDys) {
        // Inverts item-to-categories into category-to-items; an item linked to two categories
        // appears under both, and putIfAbsent keeps its first occurrence.
        Map<Long, Map<Long, DynamicObject>> map = new HashMap<>(16);
        if (null == taxItemDys || taxItemDys.length == 0) {
            return map;
        }
        for (DynamicObject taxItemDy : taxItemDys) {
            Long taxItemId = taxItemDy.getLong("id");
            DynamicObjectCollection taxcategories = taxItemDy.getDynamicObjectCollection("taxcategories");
            for (DynamicObject taxcategory : taxcategories) {
                Long taxCategoryId = taxcategory.getLong("fbasedataid_id");
                Map<Long, DynamicObject> taxItemMap = map.get(taxCategoryId);
                if (taxItemMap != null) {
                    taxItemMap.putIfAbsent(taxItemId, taxItemDy);
                } else {
                    Map<Long, DynamicObject> newTaxItemMap = new HashMap<>(16);
                    newTaxItemMap.put(taxItemId, taxItemDy);
                    map.put(taxCategoryId, newTaxItemMap);
                }
            }
        }
        return map;
    }

    /**
     * 获取需要添加到个税任务快照的新增的和更新的税种类别
     */
    private Map<Long, String> getAddTaxCategoryAndSplitAlgoMap(Map<Long, DynamicObject> oldTaxCategoryDys,
                                                               Map<Long, DynamicObject> newTaxCategoryDys,
                                                               Map<Long, DynamicObject> updateTaxCategoryDys,
                                                               HRBaseServiceHelper splitAlgoHelper) {
        // 1. 个税任务中新有而快照中没有的税种类别
        Set<Long> addTaxCategoryIds = newTaxCategoryDys.keySet().stream()
                .filter(e -> !oldTaxCategoryDys.containsKey(e)).collect(Collectors.toSet());
        // 2. 个税任务中taxDataNum为0的，而快照中有的
        for (Map.Entry<Long, DynamicObject> entry : updateTaxCategoryDys.entrySet()) {
            // Zero-data categories count only if the snapshot already has them, because categories
            // missing from the snapshot were collected in step 1; e.g. snapshot {A,B}, task {B,C}
            // with B at 0 gives {C,B}.
            if (oldTaxCategoryDys.containsKey(entry.getKey())) {
                addTaxCategoryIds.add(entry.getKey());
            }
        }
        if (addTaxCategoryIds.isEmpty()) {
            return null;
        }
        // 查询这些税种类别对应的纳税算法
        QFilter filter = new QFilter("taxcategory.id", QCP.in, addTaxCategoryIds);
        // Categories with no algorithm record are absent from the result; when several exist, the
        // first one returned wins.
        DynamicObject[] splitAlgoDys = splitAlgoHelper.query("id,taxcategory,expression", new QFilter[]{filter});
        return Arrays.stream(splitAlgoDys).collect(
                Collectors.toMap(dy -> dy.getLong("taxcategory.id"), dy -> dy.getString("expression"), (k1, k2) -> k1));
    }

    /**
     * 获取需要删除的个税任务的税种类别ID
     */
    private Set<Long> getDeleteTaxCategoryIds(Map<Long, DynamicObject> oldTaxCategoryDys,
                                              Map<Long, DynamicObject> newTaxCategoryDys) {
        // Categories in the snapshot but no longer on the task; e.g. snapshot {A,B}, task {B,C}
        // gives {A}.
        return oldTaxCategoryDys.keySet().stream().filter(e -> !newTaxCategoryDys.containsKey(e)).collect(Collectors.toSet());
    }

    /**
     * 更新快照
     */
    private void doModifySnapShot(DynamicObject currTaxTaskDy, Map<Long, String> addTaxCategoryAndSplitAlgoMap,
                                  Map<Long, List<DynamicObject>> addTaxCategoryAndTaxItemMap,
                                  Set<Long> deleteTaxCategoryIds, HRBaseServiceHelper helper) {
        // The snapshot is reloaded by task id and stamped with the current user and time, so the
        // one save below records who changed it.
        Date currDate = new Date();
        Long userId = RequestContext.get().getCurrUserId();
        long taxTaskId = currTaxTaskDy.getLong("id");
        QFilter qFilter = new QFilter("taxtask.id", "=", taxTaskId);
        DynamicObject taxTaskSnapShotDy = helper.queryOne("id,modifier,modifytime,taxtasksnapent.seq," +
                "taxtasksnapent.taxcategory,taxtasksnapent.expression,taxtasksnapent.taxitem", new QFilter[]{qFilter});
        taxTaskSnapShotDy.set("modifier", userId);
        taxTaskSnapShotDy.set("modifytime", currDate);
        DynamicObjectCollection taxCategoryEntryDys = taxTaskSnapShotDy.getDynamicObjectCollection("taxtasksnapent");
        DynamicObjectType dynamicObjectType = taxCategoryEntryDys.getDynamicObjectType();
        Iterator<DynamicObject> it = taxCategoryEntryDys.iterator();
        while (it.hasNext()) {
            DynamicObject taxCategoryEntryDy = it.next();
            Long taxCategoryId = taxCategoryEntryDy.getLong("taxcategory.id");
            // 1.个税任务已经删除的税种类别需要在快照上删除
            if (!CollectionUtils.isEmpty(deleteTaxCategoryIds) && deleteTaxCategoryIds.contains(taxCategoryId)) {
                it.remove();
            }
        }
        // 重新设置序号，新增的序号接到尾部
        int index = 1;
        // Remaining entries are renumbered 1..n with no gaps; appended entries continue from n+1.
        for (DynamicObject taxCategoryEntryDy : taxCategoryEntryDys) {
            taxCategoryEntryDy.set("seq", index++);
        }
        // 否则添加或更新快照上的税种类别->纳税明细
        if (!CollectionUtils.isEmpty(addTaxCategoryAndSplitAlgoMap)) {
            // An entry that already exists gets the new expression and a rebuilt tax item list;
            // the category is removed from both maps so only truly new categories remain
            // afterwards.
            for (DynamicObject taxCategoryEntryDy : taxCategoryEntryDys) {
                long taxCategoryId = taxCategoryEntryDy.getLong("taxcategory.id");
                // 替换快照的纳税明细为个税任务上的
                String expression = addTaxCategoryAndSplitAlgoMap.get(taxCategoryId);
                if (expression != null) {
                    taxCategoryEntryDy.set("expression", expression);
                    addTaxCategoryAndSplitAlgoMap.remove(taxCategoryId); // 移除已经更新了的
                    List<DynamicObject> taxItemList = addTaxCategoryAndTaxItemMap.get(taxCategoryId);
                    DynamicObjectCollection taxItemDys = taxCategoryEntryDy.getDynamicObjectCollection("taxitem");
                    // Items are cleared first so refreshed entries do not keep stale or duplicate
                    // tax items.
                    taxItemDys.clear();
                    for (DynamicObject taxItem : taxItemList) {
                        DynamicObject dy = taxItemDys.addNew();
                        dy.set("fbasedataid_id", taxItem.getLong("id"));
                    }
                    taxCategoryEntryDy.set("taxitem", taxItemDys);
                    // 移除已经更新了的
                    addTaxCategoryAndTaxItemMap.remove(taxCategoryId);
                }
            }
        }
        // 快照中没有的 就是要添加进去的 即更新和新增的 add 和 update 同一次保存事务中
        if (!CollectionUtils.isEmpty(addTaxCategoryAndSplitAlgoMap)) {
            // Each category still left gets a new entry of the collection's own type, holding its
            // expression, tax items and the next sequence number.
            for (Map.Entry<Long, String> entry : addTaxCategoryAndSplitAlgoMap.entrySet()) {
                DynamicObject taxCategoryEntryDy = new DynamicObject(dynamicObjectType);
                Long taxCategoryId = entry.getKey();
                taxCategoryEntryDy.set("taxcategory", taxCategoryId);
                taxCategoryEntryDy.set("expression", entry.getValue());
                List<DynamicObject> taxItemList = addTaxCategoryAndTaxItemMap.get(taxCategoryId);
                DynamicObjectCollection taxItemDys = taxCategoryEntryDy.getDynamicObjectCollection("taxitem");
                for (DynamicObject taxItem : taxItemList) {
                    DynamicObject dy = taxItemDys.addNew();
                    dy.set("fbasedataid_id", taxItem.getLong("id"));
                }
                taxCategoryEntryDy.set("taxitem", taxItemDys);
                taxCategoryEntryDy.set("seq", index++);
                taxCategoryEntryDys.add(taxCategoryEntryDy);
            }
        }
        // One save writes deletions, updates and additions together.
        helper.saveOne(taxTaskSnapShotDy);
    }

    /**
     * 根据税种类别获取对应的税目
     */
    private DynamicObject[] getTaxItemsByTaxCategoryIds(Set<Long> taxCategoryIds) {
        // 查询当前产品线所在国家Id
        String countryId = (String) SITMServiceUtils.invokeSITService("sitbs", "ISITBSService","getCountryIdByServiceAppId", new Object[]{this.appId});
        // The country id comes from a remote service as a string for this appId; a non-numeric
        // value makes Long.valueOf throw.
        HRBaseServiceHelper taxItemHelper = new HRBaseServiceHelper("sitbs_taxitem");
        QFilter qFilter = new QFilter("taxcategories.fbasedataid_id", QCP.in, taxCategoryIds);
        // Only enabled items with status "C" belonging to this product line's country are used.
        qFilter.and(new QFilter("enable", QCP.equals, "1"));
        qFilter.and("status", QCP.equals, "C");
        qFilter.and("country.id", QCP.equals, Long.valueOf(countryId));
        return taxItemHelper.query("id,taxcategories,splitalgo,datatype,currency.amtprecision,dataprecision.scale," +
                "dataround,datalength,caltaxtype,splitalgo.implclasskey,incomeitem,taxitemtype,taxcategories", new QFilter[]{qFilter});
    }

    /**
     * 如果是本地计算，需要检查计算规则的版本，将任务的规则版本更新为最新的有效版本
     *
     * @param taxTaskEntity
     */
    private void confirmCalRuleVersion4Task(TaxTaskEntity taxTaskEntity, TaxCalContext taxCalContext) {
        // Re-resolves, per tax category of a local task, the calculation rule version in effect
        // for the task's dates, writes it to the task and context, then confirms the formula
        // versions.
        LOGGER.info("before confirm calrule version calRuleIdMap is {}", taxTaskEntity.getCalRuleIdMap());
        LOGGER.info("before confirm calrule version calRuleBoIdMap is {}", taxTaskEntity.getCalRuleBoIdMap());

        // Results are ordered by category ascending, then bsed descending, so putIfAbsent keeps
        // the latest effective version per category.
        DynamicObject[] calRuleDys = getCalRuleVersionByTaxTask(taxTaskEntity);
        Map<Long, DynamicObject> newTaxCategoryToCalRuleMap = Maps
                .newHashMapWithExpectedSize(calRuleDys.length);
        if (!ArrayUtils.isEmpty(calRuleDys)) {
            for (DynamicObject calRuleDy : calRuleDys) {
                long taxCategoryId = calRuleDy.getLong("taxcategory.id");
                // 按生效日期倒序，每个税种类别取最新的计算规则
                newTaxCategoryToCalRuleMap.putIfAbsent(taxCategoryId, calRuleDy);
            }
        }

        // The entity's map is updated in place: each category gets its newest rule version id.
        Map<Long, Long> calRuleIdMap = taxTaskEntity.getCalRuleIdMap();
        Set<Long> taxCategoriesWithoutCalRuleIdSet = Sets.newHashSetWithExpectedSize(calRuleIdMap.size());
        for (Map.Entry<Long, Long> calRuleIdMapEntry : calRuleIdMap.entrySet()) {
            Long catId = calRuleIdMapEntry.getKey();
            DynamicObject calRuleDy = newTaxCategoryToCalRuleMap.get(catId);
            // A category with no version in range fails the whole task, and the method returns
            // before anything is saved or cached.
            if (calRuleDy == null) {
                taxCategoriesWithoutCalRuleIdSet.add(catId);
            } else {
                long calRuleId = calRuleDy.getLong("id");
                calRuleIdMap.put(catId, calRuleId);// calruleIdMap重设 taxCategoryId--》 最新的 calRuleId
            }
        }

        if (!CollectionUtils.isEmpty(taxCategoriesWithoutCalRuleIdSet)) {
            taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_RULE_FAIL.of(ResManager.loadKDString("检查更新个税计算规则时，添加的{0}个税种类在编码为{1}个税任务中没有有效的计算规则！",
                    "BaseTaxTaskAppServiceImpl_6", "sit-sitcs-business"
                    , getCategoriesName(taxCategoriesWithoutCalRuleIdSet)
                    , taxTaskEntity.getNumber())), taxTaskEntity.getId());
            LOGGER.info("taxCategoriesWithoutCalRuleIdSet is {}", taxCategoriesWithoutCalRuleIdSet);
            LOGGER.info("calRuleDys ids is {}", Arrays.stream(calRuleDys).map(dy -> dy.getLong("id")).collect(Collectors.toList()));
            return;
        }

        LOGGER.info("after confirm calrule version calRuleIdMap is {}", calRuleIdMap);
        LOGGER.info("after confirm calrule version newTaxCategoryToCalRuleMap key set is {}", newTaxCategoryToCalRuleMap.keySet());
        LOGGER.info("after confirm calrule version newTaxCategoryToCalRuleMap value set is {}",
                newTaxCategoryToCalRuleMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet()));

        taxTaskEntity.setCalRuleIdMap(calRuleIdMap);

        String entityNameOfTaxTask = this.appId + "_taxtask";
        HRBaseServiceHelper taxTaskService = new HRBaseServiceHelper(entityNameOfTaxTask);
        // Only the category and rule fields are loaded, and an entry's calrule is replaced only
        // when a newer version was found.
        DynamicObject taxTaskDy = taxTaskService.queryOne("id,taxtaskcatgentry.taxcategory,taxtaskcatgentry.calrule",
                new QFilter[]{new QFilter("id", "=", taxTaskEntity.getId())});
        DynamicObjectCollection taxTaskCatgEntryDys = taxTaskDy.getDynamicObjectCollection("taxtaskcatgentry");
        for (DynamicObject taxTaskCatgEntryDy : taxTaskCatgEntryDys) {
            long catId = taxTaskCatgEntryDy.getLong("taxcategory.id");
            DynamicObject calRuleDy = newTaxCategoryToCalRuleMap.get(catId);
            if (calRuleDy != null) {
                taxTaskCatgEntryDy.set("calrule", calRuleDy);
            }
        }

        taxTaskService.saveOne(taxTaskDy);

        // 计算规则id -> 计算规则
        Map<Long, CalRuleEntity> result = new HashMap<>(newTaxCategoryToCalRuleMap.size());
        for (Map.Entry<Long, DynamicObject> entry : newTaxCategoryToCalRuleMap.entrySet()) {
            long calRuleId = entry.getValue().getLong("id");
            CalRuleEntity calRuleEntity = new CalRuleEntity().initBy(entry.getValue());
            result.put(calRuleId, calRuleEntity);
        }
        confirmFormulaVersion(taxTaskEntity, result, taxCalContext);

        // Resolved rules are merged into the context cache even when the formula step recorded a
        // failure.
        Map<Long, CalRuleEntity> calRuleEntityMap = taxCalContext.computeCalRuleIfAbsent(32);
        if (!CollectionUtils.isEmpty(result)) {// 更新缓存
            calRuleEntityMap.putAll(result);
        }
    }

    /**
     * 确认版本有效的计算公式，校验是否每个税目公式都存在,将结果集存入taskCalContext中
     *
     * @param taxTaskEntity    个税任务
     * @param calRuleEntityMap 计算规则id与计算规则映射
     * @param taxCalContext    上下文
     */
    private void confirmFormulaVersion(TaxTaskEntity taxTaskEntity,
                                       Map<Long, CalRuleEntity> calRuleEntityMap,
                                       TaxCalContext taxCalContext) {
        // 缓存所有税种的对应的有效公式
        Map<Long, Map<Long, Long>> calFormulaIdMap = taxTaskEntity.computeCalFormulaIdMapIfAbsent(16);

        // Fills the task's map from category to tax item to formula version id, and caches
        // assembled formulas in the context; any formula without a valid version fails the task.
        LOGGER.info("task number is {} and calFormulaIdMap is {}", taxTaskEntity.getNumber(), calFormulaIdMap.toString());

        // Formula boids from every resolved rule are collected so all versions are fetched in one
        // query; the capacity assumes about ten items per rule.
        List<Long/*boid*/> formulaBoids = Lists.newArrayListWithExpectedSize(calRuleEntityMap.size() * 10);
        for (Map.Entry<Long, CalRuleEntity> entry : calRuleEntityMap.entrySet()) {
            Map<Long, Long> taxItemFormulaMap = entry.getValue().getTaxItemFormulaMap();
            formulaBoids.addAll(taxItemFormulaMap.values());
        }
        // 根据boid 查询计算公式
        Map<Long, DynamicObject> taxCategoryFormulaMap = getCalFormulaIdMap(taxTaskEntity, formulaBoids);
        LOGGER.info("task number is {} and taxCategoryFormulaMap keyset is {}", taxTaskEntity.getNumber(), taxCategoryFormulaMap.keySet().toString());
        Map<Long, Long> calRuleIdMap = taxTaskEntity.getCalRuleIdMap();
        LOGGER.info("task number is {} and calRuleIdMap is {}", taxTaskEntity.getNumber(), calRuleIdMap.toString());

        // Every rule version id here exists in calRuleEntityMap, because the rule step returns
        // early for any category without one.
        for (Map.Entry<Long, Long> entry : calRuleIdMap.entrySet()) {
            Long taxCategoryId = entry.getKey();
            // 该税种对应的计算规则vid
            Long calRuleVid = entry.getValue();
            CalRuleEntity calRuleEntity = calRuleEntityMap.get(calRuleVid);
            Map<Long/*taxItem*/, Long/*formulaBoid*/> formulaMap = calRuleEntity.getTaxItemFormulaMap();

            LOGGER.info("task number is {} --in loop taxCategoryId is {}：in {} calRuleEntity, the formulaMap is {}"
                    , taxTaskEntity.getNumber(), taxCategoryId, calRuleVid, formulaMap.toString());

            // Insertion order follows the rule's item order; the map is registered before filling,
            // so a failure part way leaves it partly filled.
            LinkedHashMap<Long/*taxItem*/, Long/*formulaVid*/> formulaVidOfItem = Maps.newLinkedHashMapWithExpectedSize(formulaMap.size());
            calFormulaIdMap.put(taxCategoryId, formulaVidOfItem);

            for (Map.Entry<Long, Long> formulaEntry : formulaMap.entrySet()) {
                // A formula boid with no effective version fails the task and stops, skipping the
                // context caching below.
                if (Objects.isNull(taxCategoryFormulaMap.get(formulaEntry.getValue()))) {
                    LOGGER.info("taxCategoryFormulaMap.get {} is null", formulaEntry.getValue());
                    taxCalContext.taxTaskFail(CalFailTypeEnum.CAL_FORMULA_FAIL.of(ResManager.loadKDString("编码为{0}个税任务中无法匹配到有效的计算公式，计算公式名称：{1}。", "BaseTaxTaskAppServiceImpl_3", "sit-sitcs-business", taxTaskEntity.getNumber(), getFormulaName(formulaEntry.getValue()))), taxTaskEntity.getId());
                    return;
                } else {
                    formulaVidOfItem.put(formulaEntry.getKey(), taxCategoryFormulaMap.get(formulaEntry.getValue()).getLong("id"));
                }
            }
        }

        // Each formula is also recorded under its own category and result item, which expects that
        // category to be a key of calFormulaIdMap already.
        for (Map.Entry<Long, DynamicObject> entry : taxCategoryFormulaMap.entrySet()) {
            Long taxCategoryId = entry.getValue().getLong("taxcategory.id");
            Map<Long, Long> taxItemFormulaMap = calFormulaIdMap.get(taxCategoryId);
            Long taxItemId = entry.getValue().getLong("resultitemid");
            Long formulaId = entry.getValue().getLong("id");
            taxItemFormulaMap.put(taxItemId, formulaId);
        }
        LOGGER.info("after loop , calFormulaIdMap is {}", calFormulaIdMap.toString());

        // 公式也缓存到上下文，表示已经检测都没问题
        Map<Long, TaxCalFormulaEntity> taxItemFormulaMap = taxCalContext.computeTaxItemFormulaIfAbsent(32);
        // Formulas are assembled for the task's date range and cached by formula version id.
        DateRange dateRange = new DateRange(taxTaskEntity.getStartDate(), taxTaskEntity.getEndDate());
        for (Map.Entry<Long, DynamicObject> entry : taxCategoryFormulaMap.entrySet()) {
            DynamicObject formulaDy = entry.getValue();
            Long formulaId = formulaDy.getLong("id");
            TaxCalFormulaEntity taxCalFormulaEntity = new TaxCalFormulaEntity();
            taxCalFormulaEntity.setId(formulaId);
            // 转化计算公式
            TaxCalFormulaServiceHelper.assembleCalFormulaVO(formulaDy, taxCalFormulaEntity, taxCalContext, dateRange);
            taxItemFormulaMap.put(formulaId, taxCalFormulaEntity);
        }
        LOGGER.info("after loop , taxItemFormulaMap keyset is {}", taxItemFormulaMap.keySet().toString());
    }

    /**
     * 获取由个税任务一一关联的有效的计算规则版本
     */
    private DynamicObject[] getCalRuleVersionByTaxTask(TaxTaskEntity taxTaskEntity) {
        // Returns version rows of the task's rules whose bsed is on or before the task end and
        // whose bsled is on or after the task start, with iscurrentversion NO.
        Date startDate = taxTaskEntity.getStartDate();
        Date endDate = taxTaskEntity.getEndDate();
        Map<Long, Long> calRuleBoIdMap = taxTaskEntity.getCalRuleBoIdMap();
        HRBaseServiceHelper calRuleService = new HRBaseServiceHelper("sitbs_calrule");
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo("sitbs_calrule");
        propertiesQueryInfo.subProp("calruleitementry", new String[]{"taxitem", "formula"});
        propertiesQueryInfo.subProp("taxcategory", new String[]{"id", "number", "name", "group", "taxpayertype"});
        String fieldsOfCalRule = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo,
                SitDataServiceHelper.DEFAULT_FILTER);
        // Category and boid are filtered separately against the keys and values of the entity's
        // category-to-boid map.
        QFilter qFilter = new QFilter("taxcategory.id", "in", calRuleBoIdMap.keySet());
        qFilter.and("boid", "in", calRuleBoIdMap.values());
        qFilter.and("enable", QCP.equals, "1");
        qFilter.and("status", QCP.equals, "C");
        qFilter.and("datastatus", QCP.in, new String[]{"0", "1", "2"});
        qFilter.and("bsled", QCP.large_equals, startDate);
        qFilter.and("bsed", QCP.less_equals, endDate);
        qFilter.and("iscurrentversion", QCP.equals, YesOrNoEnum.NO.getCode());
        // 同一个税种的计算规则版本有可能存在交叉或重叠，所以需要按照版本生效日期倒排
        return calRuleService.query(fieldsOfCalRule, new QFilter[]{qFilter},
                "taxcategory.id asc,bsed desc");
    }

    /**
     * 组装个税任务以及个税任务的明细
     *
     * @param filters 任务查询过滤
     * @return 个税任列表
     */
    private List<TaxTaskEntity> queryTaxTasks(List<QFilter> filters) {
        // Loads tasks with unit, category and item entries (leaving out multilanguagetext) and
        // builds one entity per row; no match returns an immutable empty list.
        String taskEntityName = this.appId + "_taxtask";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taskEntityName);
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(taskEntityName)
                .ignoreProp(new String[]{"multilanguagetext"}).addSubProp("taxtaskunitentry",
                        new String[]{"taxunit", "declarestatus", "taxfilenum"})
                .subProp("taxtaskcatgentry", new String[]{"taxcategory", "taxdatanum", "calrule", "calrulebo"})
                .subProp("taxtaskitemdetail", new String[]{"taxitem", "splitalgo"});
        String taskFields = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo,
                SitDataServiceHelper.DEFAULT_FILTER);
        DynamicObject[] objects = serviceHelper.query(taskFields, filters.toArray(new QFilter[0]));
        int length = objects.length;
        if (length == 0) {
            return Collections.emptyList();
        }
        List<TaxTaskEntity> result = Lists.newArrayListWithCapacity(length);
        for (DynamicObject object : objects) {
            TaxTaskEntity taskEntity = new TaxTaskEntity();
            taskEntity.initBy(object);
            result.add(taskEntity);
        }
        return result;
    }

    /**
     * 根据计算公式BOID获取计算公式名称
     */
    private String getFormulaName(Long formulaBoid) {
        // Takes the name of a non-current version record for the boid, used only in failure
        // messages; a boid with no such record (a formula not configured) is named by itself.
        HRBaseServiceHelper formulaHelper = new HRBaseServiceHelper("sitbs_taxcalformula");
        QFilter filter = new QFilter("iscurrentversion", QCP.equals, YesOrNoEnum.NO.getCode());
        QFilter boidFilter = new QFilter("boid", QCP.equals, formulaBoid);
        List<QFilter> qFilters = Lists.newArrayList(boidFilter, filter);
        DynamicObject formulaDy = formulaHelper.loadOne("id,boid,name", qFilters.toArray(new QFilter[0]));
        return formulaDy == null ? String.valueOf(formulaBoid) : formulaDy.getString("name");
    }

    /**
     * 获取纳税期间相关联的的有效的计算公式
     *
     * @param taxTaskEntity 个税任务信息
     * @param formulaBoids  该次计算所需要的计算公式boid
     * @return 拉取到的计算公式信息
     */
    private Map<Long, DynamicObject> getCalFormulaIdMap(TaxTaskEntity taxTaskEntity, List<Long> formulaBoids) {
        // Uses the tax period's dates, not the task's, and strict comparisons: a version whose
        // bsed equals the period end is excluded.
        HRBaseServiceHelper formulaHelper = new HRBaseServiceHelper("sitbs_taxcalformula");
        TaxPeriodEntity taxPeriodEntity = taxTaskEntity.getTaxPeriodEntity();

        LOGGER.info("formulaBoids is {} and task number is {}", formulaBoids.toString(), taxTaskEntity.getNumber());

        QFilter boidFilter = new QFilter("boid", QCP.in, formulaBoids);
        QFilter filter = new QFilter("iscurrentversion", QCP.equals, YesOrNoEnum.NO.getCode());
        QFilter bsedFilter = new QFilter("bsed", QCP.less_than, taxPeriodEntity.getEndDate());
        QFilter bsledFilter = new QFilter("bsled", QCP.large_than, taxPeriodEntity.getStartDate());
        QFilter statusFilter = new QFilter("status", QCP.equals, "C");
        QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{HisModelDataStatusEnum.EFFECTING
                .getStatus(), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
        List<QFilter> qFilters = Lists.newArrayList(boidFilter, filter, bsedFilter, bsledFilter, statusFilter,
                dataStatusFilter);

        String prop = "id,boid,hisversion,name,dependentcalitem,dependentfunc,dependentdatagrade,executeexp,resultitemid,taxcategory,resultitemuniquecode,resultitemdatalength,resultitemdatatype,resultitemscale,dependentcalitemforfunc,dependentcalitemfordg";
        // Sorted by bsed descending so putIfAbsent keeps the latest effective version per boid;
        // boids with none are simply missing from the map.
        DynamicObject[] formulaDys = formulaHelper.query(prop, qFilters.toArray(new QFilter[0]), "bsed desc");
        LOGGER.info("formulaDys ids is {}", Arrays.stream(formulaDys).map(dy -> dy.getLong("id")).collect(Collectors.toList()).toString());
        Map<Long, DynamicObject> result = Maps.newHashMapWithExpectedSize(formulaDys.length);
        Arrays.stream(formulaDys).forEach(dy -> result.putIfAbsent(dy.getLong("boid"), dy));
        LOGGER.info("task number is {} and the formula result map keyset is {}", taxTaskEntity.getNumber(), result.keySet().toString());
        return result;
    }

    /**
     * 根据个税任务查询所有/新的需要添加的税种类行对应的有效计算规则
     *
     * @param taxTaskEntity 个税任务
     * @param newTaxCategories 需要添加的或者所有的税种类别
     * @return 有效计算规则
     */
    private DynamicObject[] getCalRuleBOByTaxTaskAndTaxCategory(TaxTaskEntity taxTaskEntity,
                                                                Set<Long> newTaxCategories) {
        // Current versions of enabled rules with status "C" for the given categories, further
        // limited by the base-data filter for the task's creating org when one is returned.
        HRBaseServiceHelper calRuleService = new HRBaseServiceHelper("sitbs_calrule");
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo("sitbs_calrule");
        propertiesQueryInfo.subProp("calruleitementry", new String[] { "taxitem", "formula" });
        propertiesQueryInfo.subProp("taxcategory", new String[] { "id", "number", "name", "group", "taxpayertype" });
        String fieldsOfCalRule = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo,
                SitDataServiceHelper.DEFAULT_FILTER);
        long createOrgId = taxTaskEntity.getCreateOrgId();
        QFilter useOrgFilter = SITPermissionServiceHelper.getBaseDataFilter("sitbs_calrule", createOrgId);
        QFilter qFilter = new QFilter("taxcategory.id", QCP.in, newTaxCategories);
        qFilter.and("enable", QCP.equals, "1");
        qFilter.and("status", QCP.equals, "C");
        qFilter.and("iscurrentversion", QCP.equals, YesOrNoEnum.YES.getCode());
        if (useOrgFilter != null) {
            qFilter.and(useOrgFilter);
        }
        return calRuleService.query(fieldsOfCalRule, new QFilter[] { qFilter });
    }

    /**
     * Joins category names with the language's comma delimiter; e.g. names A and B give "A",
     * delimiter, "B", and no match gives "".
     */
    private String getCategoriesName(Set<Long> taxCatIds) {
        HRBaseServiceHelper taxCategoryHelper = new HRBaseServiceHelper("sitbs_taxcategory");
        QFilter qFilter = new QFilter("id", "in", taxCatIds);
        DynamicObject[] taxCategoryDys = taxCategoryHelper.query("id,name", new QFilter[]{qFilter});
        StringBuilder sb = new StringBuilder();
        String splitChar = MultiLangHelper.getMultiLangCommaDelimiter();
        Arrays.stream(taxCategoryDys).forEach(dy -> sb.append(dy.getString("name")).append(splitChar));
        // Removes the delimiter appended after the last name.
        if (sb.length() > 0) {
            sb.delete(sb.length() - splitChar.length(), sb.length());
        }
        return sb.toString();
    }
}
