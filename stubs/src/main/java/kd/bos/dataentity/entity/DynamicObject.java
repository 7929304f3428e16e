// Stand-in for the platform's DynamicObject: one row of a schema entity; names ignore case, dotted paths follow refs/entries.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Schema;
import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    /** Set on the rows of a flat query: the entry row each entry name stands for, and whether references read as ids. */
    private Map<String, DynamicObject> bound;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A flat query row over this object: entries read through the given rows, references as ids. */
    public DynamicObject flatView(Map<String, DynamicObject> rows) {
        DynamicObject view = new DynamicObject(type);
        view.values.putAll(values);
        view.bound = rows;
        view.state.setFromDatabase(state.getFromDatabase());
        return view;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String path) {
        return value(path, bound != null);
    }

    /** Every value the path reaches, one per row of each entry or multi-value field it crosses. */
    public List<Object> values(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return Collections.singletonList(get(path));
        }
        Schema.Field f = field(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        List<Object> out = new ArrayList<>();
        if (f.isCollection()) {
            DynamicObject row = bound == null ? null : bound.get(f.name);
            for (DynamicObject r : row != null ? Collections.singletonList(row) : collection(f)) {
                out.addAll(r.values(rest));
            }
        } else {
            DynamicObject ref = ref(f);
            out.addAll(ref == null ? Collections.singletonList(null) : ref.values(rest));
        }
        return out;
    }

    private Object value(String path, boolean flat) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return own(path, flat);
        }
        Schema.Field f = field(path.substring(0, dot));
        DynamicObject next;
        if (f.isCollection()) {
            next = bound == null ? null : bound.get(f.name);
            if (next == null) {
                List<DynamicObject> rows = collection(f);
                next = rows.isEmpty() ? null : rows.get(0);
            }
        } else {
            next = ref(f);
        }
        return next == null ? null : next.value(path.substring(dot + 1), false);
    }

    private Object own(String name, boolean flat) {
        Schema.Field f = type.entity().field(name);
        if (f == null && name.toLowerCase().endsWith("_id")) {
            Schema.Field r = field(name.substring(0, name.length() - 3));
            Object v = values.get(r.name);
            return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v == null ? 0L : v;
        }
        if (f == null) {
            field(name);
        }
        switch (f.kind) {
            case REF:
                return flat ? own(name + "_id", false) : ref(f);
            case ENTRY:
            case MULTI:
                DynamicObject row = flat ? bound.get(f.name) : null;
                return row != null ? row.get("id") : collection(f);
            default:
                Object v = values.get(f.name);
                return v != null ? v : Store.defaultValue(f.kind);
        }
    }

    private DynamicObject ref(Schema.Field f) {
        Object v = values.get(f.name);
        if (v instanceof Long) {
            v = Store.reference(f.refEntity, (Long) v);
            values.put(f.name, v);
        }
        return (DynamicObject) v;
    }

    private DynamicObjectCollection collection(Schema.Field f) {
        return (DynamicObjectCollection) values.computeIfAbsent(f.name,
                k -> new DynamicObjectCollection(new DynamicObjectType(f.entry)));
    }

    private Schema.Field field(String name) {
        Schema.Field f = type.entity().field(name);
        if (f == null) {
            throw new IllegalArgumentException("property " + name + " is not in entity " + type.getName());
        }
        return f;
    }

    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            ((DynamicObject) value(path.substring(0, dot), false)).set(path.substring(dot + 1), value);
            return;
        }
        Schema.Field f = type.entity().field(path);
        if (f == null && path.toLowerCase().endsWith("_id")) {
            f = field(path.substring(0, path.length() - 3));
            values.put(f.name, Store.convert(Schema.Kind.LONG, value));
            return;
        }
        f = f == null ? field(path) : f;
        values.put(f.name, f.isCollection() || value instanceof DynamicObject ? value : Store.convert(f.kind, value));
    }

    public String getString(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getLong("id"));
        }
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        Object n = Store.convert(Schema.Kind.LONG, v);
        return n == null ? 0L : (Long) n;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public BigDecimal getBigDecimal(String path) {
        return (BigDecimal) Store.convert(Schema.Kind.DECIMAL, get(path));
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(Store.convert(Schema.Kind.BOOLEAN, get(path)));
    }

    public Date getDate(String path) {
        return (Date) Store.convert(Schema.Kind.DATE, get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) value(path, false);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) value(path, false);
    }

    public LocaleString getLocaleString(String path) {
        return (LocaleString) Store.convert(Schema.Kind.TEXT, get(path));
    }
}
