// Stand-in for the platform's query engine: rows of the store that meet filters, whole or flat (one per entry row), sorted.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** Whole objects that meet the filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            if (QFilter.testAll(filters, o)) {
                out.add(o);
            }
        }
        return sort(out, orderBy);
    }

    /** Flat rows: one per combination of the rows of the entries the selected fields name. */
    public static List<DynamicObject> flat(String entity, String select, QFilter[] filters, String orderBy) {
        Schema.Entity def = Schema.entity(entity);
        List<String> entries = new ArrayList<>();
        for (String field : split(select)) {
            Schema.Field f = def.field(field.split("\\.")[0]);
            if (f != null && (f.kind == Schema.Kind.ENTRY || f.kind == Schema.Kind.MULTI && field.contains("."))
                    && !entries.contains(f.name)) {
                entries.add(f.name);
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Store.all(entity)) {
            List<Map<String, DynamicObject>> combos = Collections.singletonList(new HashMap<>());
            for (String entry : entries) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> combo : combos) {
                    for (DynamicObject row : o.getDynamicObjectCollection(entry)) {
                        Map<String, DynamicObject> c = new HashMap<>(combo);
                        c.put(entry, row);
                        next.add(c);
                    }
                }
                combos = next;
            }
            for (Map<String, DynamicObject> combo : combos) {
                DynamicObject view = o.flatView(combo);
                if (QFilter.testAll(filters, view)) {
                    out.add(view);
                }
            }
        }
        return sort(out, orderBy);
    }

    /** The selected columns of flat rows, for a DataSet. */
    public static RowSet dataSet(String entity, String select, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : flat(entity, select, filters, orderBy)) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : split(select)) {
                Object v = o.get(field);
                row.put(field, v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v);
            }
            rows.add(row);
        }
        return new RowSet(rows);
    }

    private static List<String> split(String select) {
        List<String> out = new ArrayList<>();
        for (String s : select == null ? new String[0] : select.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static List<DynamicObject> sort(List<DynamicObject> rows, String orderBy) {
        Comparator<DynamicObject> order = null;
        for (String part : split(orderBy)) {
            String[] words = part.split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> Store.compare(a.get(words[0]), b.get(words[0]));
            c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }
}
