// Stand-in for the sibling module's tax task model: an <app>_taxtask row with its unit, category and
// item entries, plus the run-time state a calculation attaches to it.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;

public class TaxTaskEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    /** taxtasktype of locally calculated tasks. */
    private static final String LOCAL_CAL = "1";
    /** taskstatus of ended tasks. */
    private static final String ENDED = "3";

    private Long id;
    private String number;
    private LocaleString name;
    private String taxTaskType;
    private String taskStatus;
    private boolean needDeclare;
    private long createOrgId;
    private Date startDate;
    private Date endDate;
    private TaxPeriodEntity taxPeriodEntity;
    private Long currencyId;
    private Set<Long> supportCurrencyIds = new HashSet<>();
    private Date exrateDate;
    private Long exrateTableId;
    private Map<Long, TaxUnitEntity> taxUnitMap = new LinkedHashMap<>();
    private List<TaxCategoryEntity> taxCategoryEntityList = new ArrayList<>();
    private Map<Long, Set<Long>> itemsOfCategory = new HashMap<>();
    private Map<Long, TaxItemEntity> taxItemMap = new HashMap<>();
    private Map<Long, Map<Long, String>> taxItemSplitMap = new HashMap<>();
    private Map<Long, Long> calRuleIdMap = new HashMap<>();
    private Map<Long, Long> calRuleBoIdMap = new HashMap<>();
    private Map<Long, Map<Long, Long>> calFormulaIdMap;
    private Map<Long, String> netTaxAlgoMap;
    private Set<Long> accSet;
    private Map<Long, ExchangeRateInfo> exchangeRateInfoMap;
    private transient DynamicObject taxTaskObj;
    private transient Map<Long, DynamicObject> catObjs;
    private transient Map<Long, DynamicObject> unitObjs;

    /** (Re)builds the task from an <app>_taxtask row loaded with its entries. */
    public void initBy(DynamicObject dy) {
        id = dy.getLong("id");
        number = dy.getString("number");
        name = dy.getLocaleString("name");
        taxTaskType = dy.getString("taxtasktype");
        taskStatus = dy.getString("taskstatus");
        needDeclare = dy.getBoolean("isneeddeclare");
        createOrgId = dy.getLong("createorg.id");
        startDate = dy.getDate("taxstartdate");
        endDate = dy.getDate("taxenddate");
        DynamicObject period = dy.getDynamicObject("taxperiod");
        taxPeriodEntity = period == null ? null : new TaxPeriodEntity(period);
        currencyId = dy.getLong("currency.id");
        supportCurrencyIds = new HashSet<>();
        for (DynamicObject cur : dy.getDynamicObjectCollection("supportcurrency")) {
            supportCurrencyIds.add(cur.getLong("fbasedataid_id"));
        }
        exrateDate = dy.getDate("exratedate");
        exrateTableId = dy.getLong("exratetable.id");
        taxUnitMap = new LinkedHashMap<>();
        for (DynamicObject row : dy.getDynamicObjectCollection("taxtaskunitentry")) {
            Long unitId = row.getLong("taxunit.id");
            taxUnitMap.put(unitId, new TaxUnitEntity(unitId, row.getString("taxunit.name"), row.getString("declarestatus")));
        }
        taxCategoryEntityList = new ArrayList<>();
        itemsOfCategory = new HashMap<>();
        taxItemMap = new HashMap<>();
        taxItemSplitMap = new HashMap<>();
        calRuleIdMap = new HashMap<>();
        calRuleBoIdMap = new HashMap<>();
        for (DynamicObject row : dy.getDynamicObjectCollection("taxtaskcatgentry")) {
            DynamicObject cat = row.getDynamicObject("taxcategory");
            if (cat == null) {
                continue;
            }
            Long catId = cat.getLong("id");
            taxCategoryEntityList.add(TaxCategoryEntity.newInstance(cat));
            calRuleIdMap.put(catId, row.getLong("calrule.id"));
            calRuleBoIdMap.put(catId, row.getLong("calrulebo.id"));
            Set<Long> items = itemsOfCategory.computeIfAbsent(catId, k -> new HashSet<>());
            Map<Long, String> split = getTaxItemSplitEntityMap(catId);
            for (DynamicObject detail : row.getDynamicObjectCollection("taxtaskitemdetail")) {
                DynamicObject item = detail.getDynamicObject("taxitem");
                if (item != null) {
                    Long itemId = item.getLong("id");
                    items.add(itemId);
                    taxItemMap.put(itemId, TaxItemEntity.newInstance(item));
                    split.put(itemId, detail.getString("splitalgo.implclasskey"));
                }
            }
        }
    }

    /** Clears the attached task row and its entry indexes. */
    public void initRunTimeObj(int cap) {
        taxTaskObj = null;
        catObjs = new HashMap<>(cap);
        unitObjs = new HashMap<>(cap);
    }

    /** Attaches a task row; its category and unit entry rows become reachable by id. */
    public void taxTask(DynamicObject dy) {
        if (catObjs == null) {
            initRunTimeObj(4);
        }
        taxTaskObj = dy;
        catObjs.clear();
        unitObjs.clear();
        for (DynamicObject row : dy.getDynamicObjectCollection("taxtaskcatgentry")) {
            catObjs.put(row.getLong("taxcategory.id"), row);
        }
        for (DynamicObject row : dy.getDynamicObjectCollection("taxtaskunitentry")) {
            unitObjs.put(row.getLong("taxunit.id"), row);
        }
    }

    public DynamicObject taxTask() {
        return taxTaskObj;
    }

    public DynamicObject taxCatObj(Long taxCategoryId) {
        return catObjs == null ? null : catObjs.get(taxCategoryId);
    }

    public DynamicObject taxUnitObj(Long taxUnitId) {
        return unitObjs == null ? null : unitObjs.get(taxUnitId);
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getNameLocalString() {
        return name;
    }

    public String getTaxTaskType() {
        return taxTaskType;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** yyyyMM of the task's tax period (of its start date when it has none). */
    public int yearMonth() {
        int ym = taxPeriodEntity == null ? 0 : taxPeriodEntity.yearMonth();
        return ym != 0 ? ym : TaxPeriodEntity.yearMonthOf(startDate);
    }

    public TaxPeriodEntity getTaxPeriodEntity() {
        return taxPeriodEntity;
    }

    public boolean isEnd() {
        return ENDED.equals(taskStatus);
    }

    public boolean isLocalCal() {
        return LOCAL_CAL.equals(taxTaskType);
    }

    public boolean isNeedDeclare() {
        return needDeclare;
    }

    /** True for the task's own currency and for its supported currencies. */
    public boolean isSupportCurrency(Long currency) {
        return currency != null && (currency.equals(currencyId) || supportCurrencyIds.contains(currency));
    }

    public Date getExrateDate() {
        return exrateDate;
    }

    public Long getExrateTableId() {
        return exrateTableId;
    }

    public Map<Long, ExchangeRateInfo> getExchangeRateInfoMap() {
        return exchangeRateInfoMap;
    }

    public void setExchangeRateInfoMap(Map<Long, ExchangeRateInfo> m) {
        exchangeRateInfoMap = m;
    }

    public Map<Long, TaxUnitEntity> getTaxUnitMap() {
        return taxUnitMap;
    }

    public Set<Long> taxUnitIds() {
        return taxUnitMap.keySet();
    }

    public TaxCategoryEntity getTaxCategory(Long taxCategoryId) {
        for (TaxCategoryEntity cat : taxCategoryEntityList) {
            if (cat.getId() != null && cat.getId().equals(taxCategoryId)) {
                return cat;
            }
        }
        return null;
    }

    public List<TaxCategoryEntity> getTaxCategoryEntityList() {
        return taxCategoryEntityList;
    }

    /** Leaves in the set only categories the task lacks; true when any is left. */
    public boolean categoriesDiv(Set<Long> taxCategoryIds) {
        for (TaxCategoryEntity cat : taxCategoryEntityList) {
            taxCategoryIds.remove(cat.getId());
        }
        return !taxCategoryIds.isEmpty();
    }

    public TaxItemEntity getTaxItem(Long taxItemId) {
        return taxItemMap.get(taxItemId);
    }

    public Map<Long, TaxItemEntity> getTaxItemMap() {
        return taxItemMap;
    }

    /** 0: the task has the item in the category; 1: the category must be added first; -1: the category lacks the item. */
    public int addCalItem(Long taxCategoryId, Long taxItemId) {
        Set<Long> items = itemsOfCategory.get(taxCategoryId);
        if (items == null) {
            return 1;
        }
        return items.contains(taxItemId) ? 0 : -1;
    }

    /** Tax item id -> split algorithm key of a category (created when absent). */
    public Map<Long, String> getTaxItemSplitEntityMap(Long taxCategoryId) {
        return taxItemSplitMap.computeIfAbsent(taxCategoryId, k -> new HashMap<>());
    }

    /** Tax category id -> calculation rule version id. */
    public Map<Long, Long> getCalRuleIdMap() {
        return calRuleIdMap;
    }

    public void setCalRuleIdMap(Map<Long, Long> m) {
        calRuleIdMap = m;
    }

    /** Tax category id -> calculation rule boid. */
    public Map<Long, Long> getCalRuleBoIdMap() {
        return calRuleBoIdMap;
    }

    /** Tax category id -> (tax item id -> formula id); null until computed. */
    public Map<Long, Map<Long, Long>> getTaxCategoryCalFormulaIdMap() {
        return calFormulaIdMap;
    }

    public Map<Long, Map<Long, Long>> computeCalFormulaIdMapIfAbsent(int cap) {
        if (calFormulaIdMap == null) {
            calFormulaIdMap = new LinkedHashMap<>(cap);
        }
        return calFormulaIdMap;
    }

    /** Tax category id -> net tax algorithm expression from the task snapshot. */
    public void setNetTaxAlgoMap(Map<Long, String> m) {
        netTaxAlgoMap = m;
    }

    /** Accumulator ids the task's formulas depend on. */
    public void setAccSet(Set<Long> accIds) {
        accSet = accIds;
    }
}
