// Stand-in for the platform's QFilter: a condition on a property path, with and/or, tested against rows of the store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Filters are tested in memory against rows of the store. A property path with several values
 * matches when any one of its values does. The ordering operators (> >= < <=) never match a null
 * value. An unsupported operator throws only once a row is tested. A chain such as
 * a.and(b).or(c).and(d) groups as (a and b) or (c and d).
 */
public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    /** The filters joined to this one: each entry is {"and"|"or", QFilter}. */
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nest.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nest.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the row meets this filter; "and" binds tighter than "or". */
    private boolean test(DynamicObject row) {
        boolean any = false;
        boolean all = holds(row);
        for (Object[] n : nest) {
            if ("or".equals(n[0])) {
                any |= all;
                all = ((QFilter) n[1]).test(row);
            } else {
                all = all && ((QFilter) n[1]).test(row);
            }
        }
        return any || all;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !f.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean holds(DynamicObject row) {
        for (Object v : row.values(property)) {
            if (holds(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean holds(Object v) {
        switch (cp) {
            case "is not null":
                return v != null;
            case "is null":
                return v == null;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "=":
                return Store.compare(v, value) == 0;
            case "!=":
            case "<>":
                return Store.compare(v, value) != 0;
            case ">":
                return v != null && Store.compare(v, value) > 0;
            case ">=":
                return v != null && Store.compare(v, value) >= 0;
            case "<":
                return v != null && Store.compare(v, value) < 0;
            case "<=":
                return v != null && Store.compare(v, value) <= 0;
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object x : values) {
            if (Store.compare(v, x) == 0) {
                return true;
            }
        }
        return false;
    }
}
