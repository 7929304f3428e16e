// Stand-in for the sibling module's data query helper: queries built from a PropertiesQueryInfo.
package kd.sit.sitbp.business.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import host.Schema;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;

public class SitDataServiceHelper {
    /** Default property filter: the entity's own fields, entries and multi-value fields left to subProp. */
    public static final Predicate<Schema.Field> DEFAULT_FILTER = f -> !f.isCollection();

    private SitDataServiceHelper() {
    }

    /** The select list: the explicit or default properties, then "sub.field" of each (added) sub property. */
    public static String toQueryProperties(PropertiesQueryInfo info, Predicate<Schema.Field> filter) {
        Set<String> props = new LinkedHashSet<>();
        if (info.getProps() != null) {
            props.addAll(info.getProps());
        } else {
            for (Schema.Field f : EntityMetadataCache.getDataEntityType(info.getEntityName()).entity().fields.values()) {
                if (filter.test(f) && !info.getIgnoreProps().contains(f.name)) {
                    props.add(f.name);
                }
            }
        }
        addSub(props, info.getSubProps());
        addSub(props, info.getAddSubProps());
        return String.join(",", props);
    }

    private static void addSub(Set<String> props, Map<String, List<String>> subs) {
        for (Map.Entry<String, List<String>> sub : subs.entrySet()) {
            for (String p : sub.getValue()) {
                props.add(sub.getKey() + "." + p);
            }
        }
    }

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters) {
        return commonQuery(info, filters, null);
    }

    public static DynamicObject[] commonQuery(PropertiesQueryInfo info, QFilter[] filters, String orderBy) {
        return new HRBaseServiceHelper(info.getEntityName()).query(toQueryProperties(info, DEFAULT_FILTER), filters, orderBy);
    }

    public static DynamicObject commonQueryOne(PropertiesQueryInfo info, QFilter... filters) {
        return new HRBaseServiceHelper(info.getEntityName()).queryOne(toQueryProperties(info, DEFAULT_FILTER), filters);
    }

    /** bd_currency rows by id (null ids ignored). */
    public static Map<Long, CurrencyEntity> loadCurrencyEntity(Set<Long> currencyIds) {
        Collection<Long> ids = new LinkedHashSet<>(currencyIds);
        ids.remove(null);
        Map<Long, CurrencyEntity> result = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return result;
        }
        for (DynamicObject dy : new HRBaseServiceHelper("bd_currency").query("id,name,number,amtprecision",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            CurrencyEntity currency = new CurrencyEntity(dy);
            result.put(currency.getId(), currency);
        }
        return result;
    }
}
