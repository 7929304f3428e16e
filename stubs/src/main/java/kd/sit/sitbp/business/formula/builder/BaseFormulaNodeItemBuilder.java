// Stand-in for the sibling module's tax formula node builders: per node type ("TI" tax items, "TF" tax file
// fields, "AC" accumulators) they load the values of the calculation units and pass them to the formula engine.
package kd.sit.sitbp.business.formula.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.itc.common.AccumulatorInfo;
import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public abstract class BaseFormulaNodeItemBuilder {
    private static final Map<String, BaseFormulaNodeItemBuilder> BUILDERS = new HashMap<>();

    static {
        BUILDERS.put("TI", new TaxItemBuilder());
        BUILDERS.put("TF", new TaxFileBuilder());
        BUILDERS.put("AC", new AccBuilder());
    }

    /** The builder of a node type; null for a type without one. */
    public static BaseFormulaNodeItemBuilder getInstance(String nodeType) {
        return BUILDERS.get(nodeType);
    }

    /** Loads the node values of the given fields (null: all) into the units. */
    public abstract void queryCalElements(TaxCalContext ctx, TaxTaskEntity task, Map<String, TaxCalUnit> dataMap, Set<String> fields);

    /** Writes the unit's values of the given items into the engine input of paramId. */
    public abstract void resolveParams(CalAllParamVO paramVO, Set<String> items, TaxCalContext ctx, TaxTaskEntity task,
            Long taxCategoryId, String paramId, TaxCalUnit unit);

    static Map<String, Object> params(CalAllParamVO paramVO, String paramId) {
        if (paramVO.getParamIdToParamMap() == null) {
            paramVO.setParamIdToParamMap(new HashMap<String, Map<String, Object>>());
        }
        return paramVO.getParamIdToParamMap().computeIfAbsent(paramId, k -> new HashMap<>());
    }

    static Set<Long> fileIds(Map<String, TaxCalUnit> dataMap) {
        Set<Long> ids = new HashSet<>();
        for (TaxCalUnit unit : dataMap.values()) {
            ids.add(unit.getTaxFileId());
        }
        ids.remove(null);
        return ids;
    }

    /** Value at a dotted path (references read as rows, the last one as its id); null past a missing field. */
    static Object read(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (row == null || !row.getDynamicObjectType().getProperties().containsKey(head)) {
            return null;
        }
        Object v = row.get(head);
        if (dot >= 0) {
            return v instanceof DynamicObject ? read((DynamicObject) v, path.substring(dot + 1)) : null;
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * "TI": queryCalElements loads each unit's tax data of the task's period (basic row of the file and its
     * category rows with their items) and the raw data pushes of its file in the task; resolveParams gives "TI_<itemId>" the item's calvalue, decimal
     * items as BigDecimal (0 when absent).
     */
    static final class TaxItemBuilder extends BaseFormulaNodeItemBuilder {
        @Override
        public void queryCalElements(TaxCalContext ctx, TaxTaskEntity task, Map<String, TaxCalUnit> dataMap, Set<String> fields) {
            Set<Long> fileIds = fileIds(dataMap);
            if (fileIds.isEmpty()) {
                return;
            }
            String app = ctx.getAppId();
            loadRawData(app, task, dataMap, fileIds);
            DynamicObject[] basics = new HRBaseServiceHelper(app + "_taxdatabasic").loadDynamicObjectArray(new QFilter[]{
                new QFilter("taxfile.boid", "in", fileIds), new QFilter("yearmonth", "=", task.yearMonth()),
                new QFilter("taxtask.id", "=", task.getId()), new QFilter("status", "!=", "E")});
            Map<Long, DynamicObject> basicOfFile = new HashMap<>();
            Map<Long, TaxCalUnit> unitOfBasic = new HashMap<>();
            for (DynamicObject basic : basics) {
                basicOfFile.putIfAbsent(basic.getLong("taxfile.boid"), basic);
            }
            for (TaxCalUnit unit : dataMap.values()) {
                DynamicObject basic = basicOfFile.get(unit.getTaxFileId());
                if (basic != null) {
                    unit.setTaxDataBasic(basic);
                    unitOfBasic.put(basic.getLong("id"), unit);
                }
            }
            if (unitOfBasic.isEmpty()) {
                return;
            }
            for (DynamicObject cat : new HRBaseServiceHelper(app + "_taxdata").loadDynamicObjectArray(
                    new QFilter[]{new QFilter("taxdatabasic.id", "in", unitOfBasic.keySet())})) {
                unitOfBasic.get(cat.getLong("taxdatabasic.id")).getTaxData().addCategoryData(cat);
            }
        }

        /** The raw data pushes of the units' files in the task (newest calculation first) with their category rows. */
        private static void loadRawData(String app, TaxTaskEntity task, Map<String, TaxCalUnit> dataMap, Set<Long> fileIds) {
            Map<Long, TaxCalUnit> unitOfFile = new HashMap<>();
            dataMap.values().forEach(unit -> unitOfFile.put(unit.getTaxFileId(), unit));
            Map<Long, TaxCalUnit> unitOfBasic = new HashMap<>();
            String entity = app + "_taxrawdatabasic";
            for (DynamicObject basic : new HRBaseServiceHelper(entity).query(SITBaseDataHelper.getSelectProperties(entity), new QFilter[]{
                    new QFilter("taxfile.boid", "in", fileIds), new QFilter("taxtask.id", "=", task.getId()),
                    new QFilter("status", "!=", "E")}, "caldate desc")) {
                TaxCalUnit unit = unitOfFile.get(basic.getLong("taxfile.boid"));
                unit.addTaxRawDataBasic(basic);
                unitOfBasic.put(basic.getLong("id"), unit);
            }
            if (!unitOfBasic.isEmpty()) {
                entity = app + "_taxrawdata";
                for (DynamicObject raw : new HRBaseServiceHelper(entity).query(SITBaseDataHelper.getSelectProperties(entity), new QFilter[]{
                        new QFilter("taxdatabasic.id", "in", unitOfBasic.keySet()), new QFilter("status", "!=", "E"),
                        new QFilter("yearmonth", "=", task.yearMonth())})) {
                    unitOfBasic.get(raw.getLong("taxdatabasic.id")).addTaxRawData(raw);
                }
            }
        }

        @Override
        public void resolveParams(CalAllParamVO paramVO, Set<String> items, TaxCalContext ctx, TaxTaskEntity task,
                Long taxCategoryId, String paramId, TaxCalUnit unit) {
            Map<String, Object> params = params(paramVO, paramId);
            TaxDataWrapper data = unit.getTaxData();
            for (String id : items) {
                Long itemId = Long.valueOf(id);
                DynamicObject item = data == null ? null : data.getItem(itemId, taxCategoryId);
                if (item == null && data != null) {
                    for (Long catId : data.getCategoryData().keySet()) {
                        if ((item = data.getItem(itemId, catId)) != null) {
                            break;
                        }
                    }
                }
                Object value = item == null ? null : item.get("calvalue");
                TaxItemEntity entity = task.getTaxItem(itemId);
                entity = entity == null && ctx.getItemEntityMap() != null ? ctx.getItemEntityMap().get(itemId) : entity;
                if (entity == null || SitDataTypeEnum.isDecimal(entity.getDatatypeId())) {
                    value = entity == null ? BaseDataConverter.convert(value, BigDecimal.class, (BigDecimal) null)
                            : BaseDataConverter.convert(value, BigDecimal.class, BigDecimal.ZERO);
                }
                if (value != null) {
                    params.put("TI_" + id, value);
                }
            }
        }
    }

    /**
     * "TF": queryCalElements puts the fields of each unit's tax file row (the version its tax data refers to)
     * into the unit's extra param "TF"; a field "<app>_<rel>$<path>" reads <path> of the file's reference
     * <rel> and is kept as "<app>_<rel>.<path>". resolveParams gives "TF_<field>" that value.
     */
    static final class TaxFileBuilder extends BaseFormulaNodeItemBuilder {
        static String key(String field) {
            return field.replace('$', '.');
        }

        static String path(String field) {
            int i = field.indexOf('$');
            return i < 0 ? field : field.substring(field.indexOf('_') + 1, i) + "." + field.substring(i + 1);
        }

        @Override
        public void queryCalElements(TaxCalContext ctx, TaxTaskEntity task, Map<String, TaxCalUnit> dataMap, Set<String> fields) {
            Set<Long> fileIds = fileIds(dataMap);
            if (fileIds.isEmpty() || fields == null) {
                return;
            }
            Map<Long, DynamicObject> byId = new HashMap<>();
            Map<Long, DynamicObject> byBoId = new HashMap<>();
            for (DynamicObject file : new HRBaseServiceHelper(ctx.getAppId() + "_taxfile").loadDynamicObjectArray(
                    new QFilter[]{new QFilter("boid", "in", fileIds)})) {
                byId.put(file.getLong("id"), file);
                long boId = file.getLong("boid");
                if (boId == file.getLong("id") || !byBoId.containsKey(boId)) {
                    byBoId.put(boId, file);
                }
            }
            for (TaxCalUnit unit : dataMap.values()) {
                Object version = unit.getTaxData() == null ? null : unit.getTaxData().getBasicProp("taxfile.id");
                DynamicObject file = version == null ? null : byId.get(((Number) version).longValue());
                file = file == null ? byBoId.get(unit.getTaxFileId()) : file;
                if (file == null) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, Object> values = (Map<String, Object>) unit.getExtraParam("TF");
                if (values == null) {
                    values = new HashMap<>();
                    unit.setExtraParam("TF", values);
                }
                for (String field : fields) {
                    values.put(key(field), read(file, path(field)));
                }
            }
        }

        @Override
        public void resolveParams(CalAllParamVO paramVO, Set<String> items, TaxCalContext ctx, TaxTaskEntity task,
                Long taxCategoryId, String paramId, TaxCalUnit unit) {
            Map<String, Object> params = params(paramVO, paramId);
            @SuppressWarnings("unchecked")
            Map<String, Object> values = (Map<String, Object>) unit.getExtraParam("TF");
            for (String field : items) {
                Object value = values == null ? null : values.get(key(field));
                if (value != null) {
                    params.put("TF_" + field, value);
                }
            }
        }
    }

    /**
     * "AC" (items are sitbs_accumulator ids): queryCalElements finds, per unit and accumulator in its cycle,
     * the <app>_accresult row of the file (new when missing) and the <app>_accdetail row of this tax data
     * (new when missing; detailnum = task start yyyyMMdd), in the unit's extra params "AC_RESULT" and
     * "AC_DETAIL" by unique code; the total before this run is resultvalue less this tax data's own
     * detail. resolveParams hands that total to the engine under the accumulator's unique code and records
     * it per tax category in the unit's extra param "AC".
     */
    static final class AccBuilder extends BaseFormulaNodeItemBuilder {
        private static final String PRIOR = "AC_PRIOR";

        @Override
        @SuppressWarnings("unchecked")
        public void queryCalElements(TaxCalContext ctx, TaxTaskEntity task, Map<String, TaxCalUnit> dataMap, Set<String> fields) {
            List<AccumulatorInfo> accs = new ArrayList<>();
            Map<Long, AccumulatorInfo> accInfoMap = ctx.getAccInfoMap();
            for (String id : fields == null || accInfoMap == null ? new HashSet<String>() : fields) {
                AccumulatorInfo acc = accInfoMap.get(Long.valueOf(id));
                if (acc != null && acc.isBsed()) {
                    accs.add(acc);
                }
            }
            for (TaxCalUnit unit : dataMap.values()) {
                for (String key : new String[]{"AC_RESULT", "AC_DETAIL", PRIOR}) {
                    if (unit.getExtraParam(key) == null) {
                        unit.setExtraParam(key, new HashMap<>());
                    }
                }
            }
            Set<Long> fileIds = fileIds(dataMap);
            if (accs.isEmpty() || fileIds.isEmpty()) {
                return;
            }
            String app = ctx.getAppId();
            Set<Long> accIds = new HashSet<>();
            for (AccumulatorInfo acc : accs) {
                accIds.add(acc.getId());
            }
            HRBaseServiceHelper resultHelper = new HRBaseServiceHelper(app + "_accresult");
            HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(app + "_accdetail");
            DynamicObject[] results = resultHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("taxfile.boid", "in", fileIds), new QFilter("accumulator.id", "in", accIds)});
            Map<Long, List<DynamicObject>> detailsOfResult = new HashMap<>();
            if (results.length > 0) {
                Set<Long> resultIds = new HashSet<>();
                for (DynamicObject r : results) {
                    resultIds.add(r.getLong("id"));
                }
                for (DynamicObject d : detailHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("accresult.id", "in", resultIds)})) {
                    detailsOfResult.computeIfAbsent(d.getLong("accresult.id"), k -> new ArrayList<>()).add(d);
                }
            }
            int detailNum = SitDateUtil.toYearMonthDay(task.getStartDate());
            for (TaxCalUnit unit : dataMap.values()) {
                Map<String, DynamicObject> resultMap = (Map<String, DynamicObject>) unit.getExtraParam("AC_RESULT");
                Map<String, DynamicObject> detailMap = (Map<String, DynamicObject>) unit.getExtraParam("AC_DETAIL");
                Map<String, BigDecimal> prior = (Map<String, BigDecimal>) unit.getExtraParam(PRIOR);
                Set<Long> ownDataIds = new HashSet<>();
                TaxDataWrapper data = unit.getTaxData();
                for (DynamicObject cat : data == null ? new ArrayList<DynamicObject>() : data.getCategoryData().values()) {
                    ownDataIds.add(cat.getLong("id"));
                }
                for (AccumulatorInfo acc : accs) {
                    DynamicObject result = null;
                    for (DynamicObject r : results) {
                        if (Long.valueOf(r.getLong("taxfile.boid")).equals(unit.getTaxFileId()) && r.getLong("accumulator.id") == acc.getId()
                                && covers(r.getDate("startdate"), r.getDate("enddate"), acc.getCycleStartDate())) {
                            result = r;
                        }
                    }
                    DynamicObject detail = null;
                    BigDecimal total = BigDecimal.ZERO;
                    if (result == null) {
                        result = resultHelper.generateEmptyDynamicObject();
                        Object version = data == null ? null : data.getBasicProp("taxfile.id");
                        result.set("taxfile", version == null || ((Number) version).longValue() == 0L ? unit.getTaxFileId() : version);
                        result.set("accumulator", acc.getId());
                        result.set("startdate", acc.getCycleStartDate());
                        result.set("enddate", acc.getCycleEndDate());
                        result.set("resultvalue", BigDecimal.ZERO);
                    } else {
                        total = nz(result.getBigDecimal("resultvalue"));
                        List<DynamicObject> details = detailsOfResult.get(result.getLong("id"));
                        for (DynamicObject d : details == null ? new ArrayList<DynamicObject>() : details) {
                            if (detail == null && ownDataIds.contains(d.getLong("taxdataid"))) {
                                detail = d;
                                total = total.subtract(nz(d.getBigDecimal("currentvalue")));
                            }
                        }
                    }
                    if (detail == null) {
                        detail = detailHelper.generateEmptyDynamicObject();
                        detail.set("detailnum", detailNum);
                        detail.set("currentvalue", BigDecimal.ZERO);
                        Date start = result.getDate("actualstartdate");
                        Date end = result.getDate("actualenddate");
                        result.set("lastactualstartdate", start);
                        result.set("lastactualenddate", end);
                        result.set("actualstartdate", start == null || start.after(task.getStartDate()) ? task.getStartDate() : start);
                        result.set("actualenddate", end == null || end.before(task.getEndDate()) ? task.getEndDate() : end);
                    }
                    resultMap.put(acc.getUniqueCode(), result);
                    detailMap.put(acc.getUniqueCode(), detail);
                    prior.put(acc.getUniqueCode(), total);
                }
            }
        }

        private static boolean covers(Date start, Date end, Date day) {
            return start != null && end != null && day != null && !start.after(day) && !end.before(day);
        }

        private static BigDecimal nz(BigDecimal v) {
            return v == null ? BigDecimal.ZERO : v;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void resolveParams(CalAllParamVO paramVO, Set<String> items, TaxCalContext ctx, TaxTaskEntity task,
                Long taxCategoryId, String paramId, TaxCalUnit unit) {
            Map<String, BigDecimal> prior = (Map<String, BigDecimal>) unit.getExtraParam(PRIOR);
            Map<Long, AccumulatorInfo> accInfoMap = ctx.getAccInfoMap();
            if (prior == null || accInfoMap == null) {
                return;
            }
            if (paramVO.getParamIdAddSumMap() == null) {
                paramVO.setParamIdAddSumMap(new HashMap<String, Map<String, AddSumVO>>());
            }
            Map<String, AddSumVO> sums = paramVO.getParamIdAddSumMap().computeIfAbsent(paramId, k -> new HashMap<>());
            Map<Long, Map<String, AddSumVO>> ofCategory = (Map<Long, Map<String, AddSumVO>>) unit.getExtraParam("AC");
            if (ofCategory == null) {
                ofCategory = new HashMap<>();
                unit.setExtraParam("AC", ofCategory);
            }
            for (String id : items) {
                AccumulatorInfo acc = accInfoMap.get(Long.valueOf(id));
                BigDecimal total = acc == null ? null : prior.get(acc.getUniqueCode());
                if (total != null) {
                    AddSumVO vo = new AddSumVO(null, total);
                    sums.put(acc.getUniqueCode(), vo);
                    ofCategory.computeIfAbsent(taxCategoryId, k -> new HashMap<>()).put(acc.getUniqueCode(), vo);
                }
            }
        }
    }
}
