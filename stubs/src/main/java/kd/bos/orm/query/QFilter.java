// Stand-in for the platform's QFilter: a condition on a property path, with and/or, tested against rows of the store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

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
            if (holds(v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v)) {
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
                return compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
        for (Object x : values) {
            if (compare(v, x) == 0) {
                return true;
            }
        }
        return false;
    }

    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(millis(a), millis(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(flag(a), flag(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null || y != null) {
            x = x != null ? x : parse(a.toString());
            y = y != null ? y : parse(b.toString());
        }
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static long millis(Object o) {
        return o instanceof Date ? ((Date) o).getTime() : ((Number) o).longValue();
    }

    private static boolean flag(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        return null;
    }

    private static BigDecimal parse(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
