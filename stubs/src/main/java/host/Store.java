// Stand-in for the platform's database: rows of every entity in memory, ids, transactions with rollback, value conversions.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public final class Store {

    /**
     * All tables live only in this static map in memory, shared by every thread and lost when the
     * JVM exits, unlike a database server, which keeps committed rows on disk.
     */
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000000L);
    private static final ThreadLocal<Deque<Tx>> TXS = ThreadLocal.withInitial(ArrayDeque::new);

    private Store() {
    }

    /** A transaction: the undo steps of its writes, and whether it is to be rolled back. */
    public static final class Tx {
        private final List<Object[]> undo = new ArrayList<>();
        private boolean rollback;
        private int depth;

        public void markRollback() {
            rollback = true;
        }
    }

    public static Tx begin(boolean requiresNew) {
        Deque<Tx> stack = TXS.get();
        Tx tx = !requiresNew && !stack.isEmpty() ? stack.peek() : new Tx();
        tx.depth++;
        stack.push(tx);
        return tx;
    }

    /** Ends one handle of the transaction; the last one undoes its writes when it was marked for rollback. */
    public static synchronized void end(Tx tx) {
        Deque<Tx> stack = TXS.get();
        stack.remove(tx);
        if (--tx.depth == 0 && tx.rollback) {
            for (int i = tx.undo.size() - 1; i >= 0; i--) {
                Object[] step = tx.undo.get(i);
                Map<Long, Map<String, Object>> table = table((String) step[0]);
                if (step[2] == null) {
                    table.remove((Long) step[1]);
                } else {
                    table.put((Long) step[1], (Map<String, Object>) step[2]);
                }
            }
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(Schema.entity(entity).name, k -> new LinkedHashMap<>());
    }

    private static void write(String entity, long id, Map<String, Object> row) {
        // Each write lands in the shared table at once, so other threads can read it before its
        // transaction ends. A database under the usual read-committed isolation hides uncommitted
        // rows from other sessions.
        Map<String, Object> old = row == null ? table(entity).remove(id) : table(entity).put(id, row);
        Tx tx = TXS.get().peek();
        if (tx != null) {
            tx.undo.add(new Object[]{Schema.entity(entity).name, id, old});
        }
    }

    /** Every row of the entity, as objects read from the store. */
    public static synchronized List<DynamicObject> all(String entity) {
        MainEntityType type = new MainEntityType(Schema.entity(entity));
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> row : table(entity).values()) {
            out.add(toObject(type, row));
        }
        return out;
    }

    /** The referenced row; a row the store lacks stands as an object holding just its id. */
    public static synchronized DynamicObject reference(String entity, long id) {
        Map<String, Object> row = table(entity).get(id);
        if (row == null) {
            DynamicObject o = new DynamicObject(new MainEntityType(Schema.entity(entity)));
            o.set("id", id);
            return id == 0L ? null : o;
        }
        return toObject(new MainEntityType(Schema.entity(entity)), row);
    }

    public static synchronized void save(DynamicObject o) {
        if (o.getLong("id") == 0L) {
            o.set("id", newId());
        }
        write(o.getDataEntityType().getName(), o.getLong("id"), toRow(o));
        o.getDataEntityState().setFromDatabase(true);
    }

    public static synchronized void delete(String entity, long id) {
        if (table(entity).containsKey(id)) {
            write(entity, id, null);
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> row) {
        DynamicObject o = new DynamicObject(type);
        for (Schema.Field f : type.entity().fields.values()) {
            Object v = row.get(f.name);
            if (f.isCollection()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(f.name);
                for (Map<String, Object> r : v == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) v) {
                    rows.add(toObject(rows.getDynamicObjectType(), r));
                }
            } else if (v != null) {
                o.set(f.name, v);
            }
        }
        o.getDataEntityState().setFromDatabase(true);
        return o;
    }

    private static Map<String, Object> toRow(DynamicObject o) {
        Map<String, Object> row = new LinkedHashMap<>();
        if (o.getLong("id") == 0L) {
            o.set("id", newId());
        }
        for (Schema.Field f : o.getDataEntityType().entity().fields.values()) {
            if (f.isCollection()) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (DynamicObject r : o.getDynamicObjectCollection(f.name)) {
                    rows.add(toRow(r));
                }
                row.put(f.name, rows);
            } else if (f.kind == Schema.Kind.REF) {
                long id = o.getLong(f.name + "_id");
                row.put(f.name, id == 0L ? null : id);
            } else {
                row.put(f.name, o.get(f.name));
            }
        }
        return row;
    }

    /** Loads scenario rows (field -> JSON value) of an entity, checked against the schema. */
    public static synchronized void load(String entity, List<Map<String, Object>> rows) {
        for (Map<String, Object> json : rows) {
            DynamicObject o = fromJson(new MainEntityType(Schema.entity(entity)), json);
            IDS.set(Math.max(IDS.get(), o.getLong("id")));
            table(entity).put(o.getLong("id"), toRow(o));
        }
    }

    private static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Schema.Field f = type.entity().field(e.getKey());
            if (f == null) {
                throw new IllegalArgumentException("field " + e.getKey() + " is not in entity " + type.getName());
            }
            if (f.isCollection()) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(f.name);
                for (Object r : (List<Object>) e.getValue()) {
                    Map<String, Object> m = new HashMap<>();
                    if (f.kind == Schema.Kind.MULTI) {
                        m.put("fbasedataid", r);
                    } else {
                        m.putAll((Map<String, Object>) r);
                    }
                    DynamicObject row = fromJson(rows.getDynamicObjectType(), m);
                    if (row.getLong("id") == 0L) {
                        row.set("id", newId());
                    }
                    rows.add(row);
                }
            } else {
                o.set(f.name, e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("id") : e.getValue());
            }
        }
        return o;
    }

    /** A deep copy of every table, to tell later what a run created, changed or deleted. */
    public static synchronized Map<String, Map<Long, Map<String, Object>>> snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new LinkedHashMap<>();
        TABLES.forEach((k, v) -> copy.put(k, new LinkedHashMap<>(v)));
        return copy;
    }

    public static Object defaultValue(Schema.Kind kind) {
        switch (kind) {
            case STRING:
                return "";
            case LONG:
                return 0L;
            case INT:
                return 0;
            case DECIMAL:
                return BigDecimal.ZERO;
            case BOOLEAN:
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** The value as the kind of field holds it; null stays null. */
    public static Object convert(Schema.Kind kind, Object v) {
        if (v == null) {
            return null;
        }
        String s = v.toString().trim();
        switch (kind) {
            case LONG:
            case REF:
                return v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? null : new BigDecimal(s).longValue();
            case INT:
                return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? null : new BigDecimal(s).intValue();
            case DECIMAL:
                return v instanceof BigDecimal ? v : s.isEmpty() ? null : new BigDecimal(s);
            case BOOLEAN:
                return v instanceof Boolean ? v : "1".equals(s) || "true".equalsIgnoreCase(s);
            case DATE:
                return v instanceof Date ? v : v instanceof Number ? new Date(((Number) v).longValue()) : parseDate(s);
            case TEXT:
                return v instanceof LocaleString ? v : v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : new LocaleString(s);
            default:
                return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v instanceof String ? v : s;
        }
    }

    /** Orders two values: null first, dates by time, flags, numbers (a numeric text against a number too), else text. */
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getLong("id") : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getLong("id") : b;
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

    private static Date parseDate(String s) {
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.ROOT).parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
