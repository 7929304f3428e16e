// Stand-in for the common part of the social formula node resolvers: node values are pay bases from hcsi_sibase.
package kd.sit.sitbp.common.cal.impl.unicode.insurance;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.BiMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.sitbp.business.internal.spi.ISInsurCalItemUniCodeResolverService;
import kd.sit.sitbp.business.hrperson.HrPersonInfoHelper;

/** Node = row naming a welfare type and a base attribute; its value is that base in the file's hcsi_sibase row. */
public abstract class SInsurBaseValueResolver implements ISInsurCalItemUniCodeResolverService {
    private final String category;
    private final String entity;
    private final String typeField;

    /** Nodes are rows of the entity; typeField references their welfare type. */
    protected SInsurBaseValueResolver(String category, String entity, String typeField) {
        this.category = category;
        this.entity = entity;
        this.typeField = typeField;
    }

    @Override
    public String uniCode(String field) {
        return category + "_" + field;
    }

    @Override
    public String getUnicodeName(String uniCode) {
        String field = uniCode.startsWith(category + "_") ? uniCode.substring(category.length() + 1) : uniCode;
        DynamicObject row = nodeRows(Collections.singleton(field)).get(field);
        return row == null ? uniCode : row.getString("name");
    }

    @Override
    public void fecthData(Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap,
            DynamicObjectCollection files, Set<String> fields, Date date) {
        Map<String, DynamicObject> nodes = nodeRows(fields);
        BiMap<Long, String> attrKeys = HrPersonInfoHelper.getSiBaseAttrKeyAndIdBiMap().inverse();
        Set<Long> fileIds = new HashSet<>(files.size());
        files.forEach(file -> fileIds.add(file.getLong("id")));
        for (String field : fields) {
            if (!nodes.containsKey(field)) {
                String msg = ResManager.loadKDString("基数取值项目“{0}”不存在。", "SInsurBaseValueResolver_0", "sit-sitbp-common", uniCode(field));
                fileIds.forEach(fileId -> fetchErrMap.computeIfAbsent(fileId, k -> new HashMap<>(8)).put(uniCode(field), msg));
            }
        }
        // latest base row (startdate <= date) per file and welfare type
        QFilter filter = new QFilter("sinsurfile", "in", fileIds);
        if (date != null) {
            filter.and(new QFilter("startdate", "<=", date));
        }
        String select = "sinsurfile.id,welfaretype.id,startdate," + String.join(",", attrKeys.values());
        Map<String, DynamicObject> bases = new HashMap<>(fileIds.size() * 2);
        for (DynamicObject base : new HRBaseServiceHelper("hcsi_sibase").queryOriginalCollection(select, filter.toArray())) {
            String key = base.getLong("sinsurfile.id") + "#" + base.getLong("welfaretype.id");
            DynamicObject old = bases.get(key);
            Date start = base.getDate("startdate");
            if (old == null || start != null && (old.getDate("startdate") == null || old.getDate("startdate").before(start))) {
                bases.put(key, base);
            }
        }
        for (Long fileId : fileIds) {
            Map<String, Object> values = paramIdToParamMap.computeIfAbsent(String.valueOf(fileId), k -> new HashMap<>(16));
            for (Map.Entry<String, DynamicObject> node : nodes.entrySet()) {
                String column = attrKeys.get(node.getValue().getLong("insurancetypeattr.id"));
                DynamicObject base = bases.get(fileId + "#" + node.getValue().getLong(typeField + ".id"));
                BigDecimal value = column == null || base == null ? null : base.getBigDecimal(column);
                if (value != null) {
                    values.put(uniCode(node.getKey()), value);
                }
            }
        }
    }

    /** Node field (id as text) -> row with name, welfare type and base attribute. */
    private Map<String, DynamicObject> nodeRows(Set<String> fields) {
        Set<Long> ids = new HashSet<>(fields.size());
        for (String field : fields) {
            try {
                ids.add(Long.valueOf(field));
            } catch (NumberFormatException e) {
                // not an id: no such node
            }
        }
        Map<String, DynamicObject> rows = new HashMap<>(ids.size());
        new HRBaseServiceHelper(entity).queryOriginalCollection("id,name," + typeField + ".id,insurancetypeattr.id",
            new QFilter("id", "in", ids).toArray()).forEach(row -> rows.put(String.valueOf(row.getLong("id")), row));
        return rows;
    }
}
