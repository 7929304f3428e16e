// Stand-in for the sibling module's tax calculation context. Head data, currencies, country categories
// and items, tax units and tasks, unit->task links and task/unit failures are cached between batches of
// one operation; units, key failures/warnings, key<->file maps, locks, formulas, rules and accumulators
// belong to the current request (transient).
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.sdk.sit.itc.common.AccumulatorInfo;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.CalRuleEntity;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxCalContext extends TaxDataBaseContext<TaxCalUnit> {
    private static final long serialVersionUID = 1L;
    private static final String PROJECT = "sit-sitbp-common";
    private Long operator;
    private CurrencyEntity currency;
    private CurrencyEntity rawCurrency;
    private String calTaskNumber;
    private String calTaskName;
    private Long rawTaskId;
    private boolean cancelOp;
    private boolean validate;
    private final Map<Long, TaxCategoryEntity> categoryMap = new HashMap<>();
    private Map<Long, TaxItemEntity> itemEntityMap;
    private Map<Long, TaxUnitEntity> taxUnitMap = new LinkedHashMap<>();
    private Map<Long, TaxTaskEntity> taskEntityMap;
    private Map<Long, Long> taxTaskOfUnit;
    private final Map<Long, BizMessage> taskFailMsg = new HashMap<>();
    private final Map<Long, BizMessage> unitFailMsg = new HashMap<>();
    private final Map<Long, Integer> dataNumOfTask = new HashMap<>();
    private transient Map<Long, CalRuleEntity> calRuleMap;
    private transient Map<Long, TaxCalFormulaEntity> formulaMap;
    private transient Map<Long, AccumulatorInfo> accInfoMap;
    private transient String dataBatchKey;
    private transient String validateKey;
    private transient boolean holdLock;
    private transient boolean trigger;
    private transient boolean failFast;
    private transient Map<String, BizMessage> failMsg;
    private transient Map<String, BizMessage> warnMsg;
    private transient Map<Long, List<String>> dataKeyOfTask;
    private transient Map<String, Long> taxFileOfDataKey;
    private transient Map<Long, String> dataKeyOfTaxFile;
    private transient Set<Long> lockedFileIds;
    private transient Map<Long, Set<Long>> newCategories;
    /** Task ids the context held when read back from the cache; null for a new context. */
    private transient Set<Long> knownTaskIds;

    @Override
    void afterRecovery() {
        knownTaskIds = new HashSet<>(getTaskEntityMap().keySet());
    }

    // ---- flags and head data

    /** Terminated once the sitcs cache holds "<operateKey>Terminate". */
    public boolean isTerminated() {
        String key = getOperateKey();
        String flag = key == null ? null : AppCache.get("sitcs").get(key + "Terminate", String.class);
        return flag != null && !flag.isEmpty();
    }

    public boolean isCancelOp() {
        return cancelOp;
    }

    public void setCancelOp(boolean cancelOp) {
        this.cancelOp = cancelOp;
    }

    /** Request param "calSync" (default false): calculate local data inline instead of through the queue. */
    public boolean isCalSync() {
        return flag("calSync", false);
    }

    /** Request param "mergeRawData" (default true): merge raw data into tax data on import tasks. */
    public boolean isMergeRawData() {
        return flag("mergeRawData", true);
    }

    private boolean flag(String key, boolean dft) {
        Object v = getFixParam(key);
        return BaseDataConverter.convert(v == null ? getTempParam(key) : v, Boolean.class, dft);
    }

    /** Raw currency differs from the accounting currency. */
    public boolean isNeedRateExchange() {
        return currency != null && rawCurrency != null && !Objects.equals(currency.getId(), rawCurrency.getId());
    }

    public boolean validate() {
        return validate;
    }

    public void validate(Boolean validate) {
        this.validate = Boolean.TRUE.equals(validate);
    }

    public boolean failFast() {
        return failFast;
    }

    public void failFast(boolean failFast) {
        this.failFast = failFast;
    }

    public boolean holdLock() {
        return holdLock;
    }

    public void holdLock(boolean holdLock) {
        this.holdLock = holdLock;
    }

    public boolean trigger() {
        return trigger;
    }

    public void trigger(boolean trigger) {
        this.trigger = trigger;
    }

    public String validateKey() {
        return validateKey;
    }

    public void validateKey(String validateKey) {
        this.validateKey = validateKey;
    }

    public String dataBatchKey() {
        return dataBatchKey;
    }

    public void dataBatchKey(String dataBatchKey) {
        this.dataBatchKey = dataBatchKey;
    }

    /** yyyyMM of the tax period, else of the pay date. */
    public int yearMonth() {
        return getTaxPeriod() != null ? getTaxPeriod().yearMonth() : SitDateUtil.toYearMonth(getPayDate());
    }

    public void setOperator(Long operator) {
        this.operator = operator;
    }

    public CurrencyEntity getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyEntity currency) {
        this.currency = currency;
    }

    public CurrencyEntity getRawCurrency() {
        return rawCurrency;
    }

    public void setRawCurrency(CurrencyEntity rawCurrency) {
        this.rawCurrency = rawCurrency;
    }

    public String getCalTaskNumber() {
        return calTaskNumber;
    }

    public void setCalTaskNumber(String calTaskNumber) {
        this.calTaskNumber = calTaskNumber;
    }

    public String getCalTaskName() {
        return calTaskName;
    }

    public void setCalTaskName(String calTaskName) {
        this.calTaskName = calTaskName;
    }

    public Long getRawTaskId() {
        return rawTaskId;
    }

    public void setRawTaskId(Long rawTaskId) {
        this.rawTaskId = rawTaskId;
    }

    // ---- categories, items, units, tasks, rules, formulas, accumulators

    public void setAccInfoMap(Map<Long, AccumulatorInfo> accInfoMap) {
        this.accInfoMap = accInfoMap;
    }

    /** Accumulators of the current formulas (null before queryAccumulators). */
    public Map<Long, AccumulatorInfo> getAccInfoMap() {
        return accInfoMap;
    }

    public void addCategoryMap(Map<Long, TaxCategoryEntity> map) {
        categoryMap.putAll(map);
    }

    public void addItemMap(Map<Long, TaxItemEntity> map) {
        computeItemEntityMapIfAbsent(map.size()).putAll(map);
    }

    public Map<Long, TaxItemEntity> getItemEntityMap() {
        return computeItemEntityMapIfAbsent(0);
    }

    public Map<Long, TaxItemEntity> computeItemEntityMapIfAbsent(int cap) {
        if (itemEntityMap == null) {
            itemEntityMap = new HashMap<>(Math.max(cap, 16));
        }
        return itemEntityMap;
    }

    /** Registers the task's categories and items (those already known are kept). */
    public void addCatAndItems(TaxTaskEntity task) {
        for (TaxCategoryEntity cat : task.getTaxCategoryEntityList()) {
            categoryMap.putIfAbsent(cat.getId(), cat);
        }
        for (Map.Entry<Long, TaxItemEntity> e : task.getTaxItemMap().entrySet()) {
            if (e.getValue() != null) {
                getItemEntityMap().putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }

    /** Null when the category and item are known, else the failure. */
    public BizMessage validateCatAndItem(Long taxCategoryId, Long taxItemId) {
        if (!categoryMap.containsKey(taxCategoryId)) {
            return CalFailTypeEnum.ITEM_NOT_MATCH_CATEGORY.of(ResManager.loadKDString("个税种类{0}不存在。", "TaxCalContext_1", PROJECT, taxCategoryId));
        }
        if (!getItemEntityMap().containsKey(taxItemId)) {
            return CalFailTypeEnum.ITEM_NOT_EXIST.of(ResManager.loadKDString("个税项目{0}不存在。", "TaxCalContext_2", PROJECT, taxItemId));
        }
        return null;
    }

    public void addTaxUnitMap(Map<Long, TaxUnitEntity> map) {
        taxUnitMap.putAll(map);
    }

    public void setTaxUnitMap(Map<Long, TaxUnitEntity> map) {
        taxUnitMap = new LinkedHashMap<>(map);
    }

    /** The unit is known, or linked to a task, already. */
    public boolean isTaxUnitLoaded(Long taxUnitId) {
        return taxUnitMap.containsKey(taxUnitId) || computeTaxTaskOfUnitIfAbsent(0).containsKey(taxUnitId);
    }

    /** Unit names (ids when unknown) joined by "、". */
    public String taxUnitNames(Long[] taxUnitIds) {
        List<String> names = new ArrayList<>();
        for (Long id : taxUnitIds) {
            TaxUnitEntity unit = taxUnitMap.get(id);
            names.add(unit == null || unit.getName() == null ? String.valueOf(id) : unit.getName());
        }
        return String.join("、", names);
    }

    public void addNewTaxCategories(Long taxTaskId, Set<Long> categoryIds) {
        newCategories().computeIfAbsent(taxTaskId, k -> new HashSet<>()).addAll(categoryIds);
    }

    /** Categories added to tasks in this request, by task id. */
    public Map<Long, Set<Long>> newCategories() {
        if (newCategories == null) {
            newCategories = new HashMap<>();
        }
        return newCategories;
    }

    public TaxTaskEntity getTaskById(Long taxTaskId) {
        return getTaskEntityMap().get(taxTaskId);
    }

    public Map<Long, TaxTaskEntity> getTaskEntityMap() {
        return computeTaxTaskIfAbsent(0);
    }

    public Map<Long, TaxTaskEntity> computeTaxTaskIfAbsent(int cap) {
        if (taskEntityMap == null) {
            taskEntityMap = new LinkedHashMap<>(Math.max(cap, 16));
        }
        return taskEntityMap;
    }

    /** Tasks loaded or given new categories in this request. */
    public List<TaxTaskEntity> changedTasks() {
        List<TaxTaskEntity> result = new ArrayList<>();
        for (TaxTaskEntity task : getTaskEntityMap().values()) {
            if (knownTaskIds == null || !knownTaskIds.contains(task.getId()) || newCategories().containsKey(task.getId())) {
                result.add(task);
            }
        }
        return result;
    }

    /** Data rows per task id over the operation (key 0: rows without a task). */
    public Map<Long, Integer> dataNumOfTask() {
        return dataNumOfTask;
    }

    public Map<Long, CalRuleEntity> getCalRuleEntityMap() {
        return computeCalRuleIfAbsent(0);
    }

    public Map<Long, CalRuleEntity> computeCalRuleIfAbsent(int cap) {
        if (calRuleMap == null) {
            calRuleMap = new HashMap<>(Math.max(cap, 16));
        }
        return calRuleMap;
    }

    /** Formulas by formula (version) id. */
    public Map<Long, TaxCalFormulaEntity> formulaEntityMap() {
        return computeTaxItemFormulaIfAbsent(0);
    }

    public TaxCalFormulaEntity getFormulaEntity(Long formulaId) {
        return formulaEntityMap().get(formulaId);
    }

    public Map<Long, TaxCalFormulaEntity> computeTaxItemFormulaIfAbsent(int cap) {
        if (formulaMap == null) {
            formulaMap = new HashMap<>(Math.max(cap, 16));
        }
        return formulaMap;
    }

    /** Tax unit id -> tax task id (one map under both names). */
    public Map<Long, Long> computeTaxTaskOfUnitIfAbsent(int cap) {
        if (taxTaskOfUnit == null) {
            taxTaskOfUnit = new HashMap<>(Math.max(cap, 16));
        }
        return taxTaskOfUnit;
    }

    public Map<Long, Long> computeTaxTaskOfTaxUnitIfAbsent(int cap) {
        return computeTaxTaskOfUnitIfAbsent(cap);
    }

    // ---- keys, files and units of the request

    public Map<Long, List<String>> dataKeyOfTaskMap() {
        if (dataKeyOfTask == null) {
            dataKeyOfTask = new LinkedHashMap<>();
        }
        return dataKeyOfTask;
    }

    public void dataKeyOfTaskMap(Map<Long, List<String>> map) {
        dataKeyOfTask = map;
    }

    public Map<String, Long> computeTaxFileOfDataKeyIfAbsent(int cap) {
        if (taxFileOfDataKey == null) {
            taxFileOfDataKey = new HashMap<>(Math.max(cap, 16));
        }
        return taxFileOfDataKey;
    }

    public Map<Long, String> computeDataKeyOfTaxFileIfAbsent(int cap) {
        if (dataKeyOfTaxFile == null) {
            dataKeyOfTaxFile = new HashMap<>(Math.max(cap, 16));
        }
        return dataKeyOfTaxFile;
    }

    public Set<Long> taxFileIds() {
        Set<Long> ids = new LinkedHashSet<>(computeTaxFileOfDataKeyIfAbsent(0).values());
        ids.remove(null);
        return ids;
    }

    public String getDataKey(Long taxFileId) {
        return computeDataKeyOfTaxFileIfAbsent(0).get(taxFileId);
    }

    public TaxCalUnit calUnitOfIFiled(Long taxFileId) {
        String key = getDataKey(taxFileId);
        return key == null ? null : bizDataOf(key);
    }

    /** Files locked for this request; null before any lock. */
    public Set<Long> lockedFileIds() {
        return lockedFileIds;
    }

    /** Adds files to the locked set. */
    public void lockedFileIds(Set<Long> ids) {
        if (lockedFileIds == null) {
            lockedFileIds = new HashSet<>();
        }
        lockedFileIds.addAll(ids);
    }

    /** The units of the keys that exist. */
    public Map<String, TaxCalUnit> bizDataOf(List<String> keys) {
        Map<String, TaxCalUnit> result = new LinkedHashMap<>();
        for (String key : keys) {
            TaxCalUnit unit = bizDataOf(key);
            if (unit != null) {
                result.put(key, unit);
            }
        }
        return result;
    }

    private TaxCalUnit newUnit(String key, Map<String, Object> row, Long taxUnitId) {
        TaxCalUnit unit = new TaxCalUnit();
        unit.setSrcDataKey(key);
        unit.setSrcData(row);
        if (row != null) {
            unit.setTaxFileId(BaseDataConverter.convert(row.get("taxFileId"), Long.class));
            taxUnitId = taxUnitId != null ? taxUnitId : BaseDataConverter.convert(row.get("taxUnitId"), Long.class);
            unit.setTaxOrgId(BaseDataConverter.convert(row.get("taxOrgId"), Long.class));
        }
        unit.setTaxUnitId(taxUnitId);
        addBizData(key, unit);
        computeTaxFileOfDataKeyIfAbsent(0).put(key, unit.getTaxFileId());
        if (unit.getTaxFileId() != null) {
            computeDataKeyOfTaxFileIfAbsent(0).put(unit.getTaxFileId(), key);
        }
        return unit;
    }

    /**
     * Builds the units of the keys grouped by tax unit and groups the keys by the units' tasks. Keys of
     * failed units or tasks fail with that message; keys of a unit without a task fail as such.
     */
    public void generateTaxCalUnitMap(Map<Long, List<String>> srcDataKeyOfUnit, Map<String, Map<String, Object>> dataOfSrcDataKey) {
        BizMessage noTask = CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(ResManager.loadKDString("纳税单位对应的个税任务不存在。", "TaxCalContext_0", PROJECT));
        for (Map.Entry<Long, List<String>> e : srcDataKeyOfUnit.entrySet()) {
            Long taskId = computeTaxTaskOfUnitIfAbsent(0).get(e.getKey());
            BizMessage msg = unitFailMsg.get(e.getKey());
            msg = msg != null ? msg : taskId == null ? noTask : taskFailMsg.get(taskId);
            for (String key : e.getValue()) {
                newUnit(key, dataOfSrcDataKey.get(key), e.getKey());
                if (taskId != null) {
                    addKeyOfTask(taskId, key);
                }
                doBizFailByDataKey(msg, key);
            }
        }
    }

    /** Builds the units of the rows (srcDataKey, taxFileId, taxUnitId?, taxOrgId?, ...) grouped by task. */
    public void generateTaxCalUnitMapV2(Map<Long, List<Map<String, Object>>> srcDataOfTask) {
        for (Map.Entry<Long, List<Map<String, Object>>> e : srcDataOfTask.entrySet()) {
            Long taskId = e.getKey();
            for (Map<String, Object> row : e.getValue()) {
                String key = BaseDataConverter.toString(row.get("srcDataKey"));
                TaxCalUnit unit = newUnit(key, row, null);
                addKeyOfTask(taskId, key);
                BizMessage msg = null;
                if (unit.getTaxUnitId() != null) {
                    computeTaxTaskOfUnitIfAbsent(0).putIfAbsent(unit.getTaxUnitId(), taskId);
                    msg = unitFailMsg.get(unit.getTaxUnitId());
                }
                doBizFailByDataKey(msg != null ? msg : taskFailMsg.get(taskId), key);
            }
        }
    }

    private void addKeyOfTask(Long taskId, String key) {
        List<String> keys = dataKeyOfTaskMap().computeIfAbsent(taskId, k -> new ArrayList<>());
        if (!keys.contains(key)) {
            keys.add(key);
        }
    }

    // ---- failures and warnings

    public Map<String, BizMessage> computeBizMsgIfAbsent(int cap) {
        bizWarnMsg();
        return bizFailMsg();
    }

    public Map<String, BizMessage> bizFailMsg() {
        if (failMsg == null) {
            failMsg = new LinkedHashMap<>();
        }
        return failMsg;
    }

    public Map<String, BizMessage> bizWarnMsg() {
        if (warnMsg == null) {
            warnMsg = new LinkedHashMap<>();
        }
        return warnMsg;
    }

    public boolean isBizFail(String srcDataKey) {
        return bizFailMsg().containsKey(srcDataKey);
    }

    /** The key's failure, else its warning. */
    public BizMessage bizMessage(String srcDataKey) {
        BizMessage msg = bizFailMsg().get(srcDataKey);
        return msg != null ? msg : bizWarnMsg().get(srcDataKey);
    }

    /** Records an error (or a warning) for the key; the first one recorded is kept. */
    public void doBizFailByDataKey(BizMessage msg, String srcDataKey) {
        if (msg != null && srcDataKey != null) {
            (msg.isError() ? bizFailMsg() : bizWarnMsg()).putIfAbsent(srcDataKey, msg);
        }
    }

    public void doBizFailByDataKey(String srcDataKey, CalFailTypeEnum type, String message) {
        doBizFailByDataKey(type.of(message), srcDataKey);
    }

    public void bizFailByDataKeys(BizMessage msg, Collection<String> srcDataKeys) {
        for (String key : srcDataKeys) {
            doBizFailByDataKey(msg, key);
        }
    }

    public void bizFailByDataKeys(CalFailTypeEnum type, Collection<String> srcDataKeys, String message) {
        bizFailByDataKeys(type.of(message), srcDataKeys);
    }

    /** Fails the keys of the files. */
    public void bizFailByFileIds(BizMessage msg, Collection<Long> taxFileIds) {
        for (Map.Entry<String, Long> e : computeTaxFileOfDataKeyIfAbsent(0).entrySet()) {
            if (e.getValue() != null && taxFileIds.contains(e.getValue())) {
                doBizFailByDataKey(msg, e.getKey());
            }
        }
    }

    public void calUnitFailByFileId(BizMessage msg, Long taxFileId) {
        bizFailByFileIds(msg, java.util.Collections.singleton(taxFileId));
    }

    /** Fails the task (first message kept) and the keys already grouped under it. */
    public void taxTaskFail(BizMessage msg, Long taxTaskId) {
        taskFailMsg.putIfAbsent(taxTaskId, msg);
        List<String> keys = dataKeyOfTaskMap().get(taxTaskId);
        if (keys != null) {
            bizFailByDataKeys(msg, keys);
        }
    }

    public BizMessage taxTaskFailMsg(Long taxTaskId) {
        return taskFailMsg.get(taxTaskId);
    }

    public void taxUnitFail(BizMessage msg, Long taxUnitId) {
        taxUnitFail(msg, java.util.Collections.singleton(taxUnitId));
    }

    /** Fails the units (first message kept) and the keys of their calculation units. */
    public void taxUnitFail(BizMessage msg, Collection<Long> taxUnitIds) {
        for (Long id : taxUnitIds) {
            unitFailMsg.putIfAbsent(id, msg);
        }
        for (TaxCalUnit unit : bizData().values()) {
            if (unit.getTaxUnitId() != null && taxUnitIds.contains(unit.getTaxUnitId())) {
                doBizFailByDataKey(msg, unit.getSrcDataKey());
            }
        }
    }

    public BizMessage taxUnitFailMsg(Long taxUnitId) {
        return unitFailMsg.get(taxUnitId);
    }

    /** One result per key: {srcDataKey, success, status?, message?}. */
    @Override
    protected Object resultData() {
        Set<String> keys = new LinkedHashSet<>(bizData().keySet());
        keys.addAll(bizFailMsg().keySet());
        List<Map<String, Object>> list = new ArrayList<>(keys.size());
        for (String key : keys) {
            Map<String, Object> item = new HashMap<>(4);
            BizMessage msg = bizMessage(key);
            item.put("srcDataKey", key);
            item.put("success", !isBizFail(key));
            if (msg != null) {
                item.put("status", msg.getStatus());
                item.put("message", msg.getMessage());
            }
            list.add(item);
        }
        return list;
    }
}
