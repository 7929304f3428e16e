// Stand-in for the platform's ObjectConverter: converts a value to a number, text, date or flag type.
package kd.bos.dataentity.entity;

import host.Schema;
import host.Store;

public class ObjectConverter {

    public static Object convert(Object value, Class<?> type, boolean nullToDefault) {
        Schema.Kind kind = type == Long.class ? Schema.Kind.LONG : type == Integer.class ? Schema.Kind.INT
                : type == Boolean.class ? Schema.Kind.BOOLEAN : type == String.class ? Schema.Kind.STRING : Schema.Kind.DECIMAL;
        Object v = Store.convert(kind, value);
        return v == null && nullToDefault ? Store.defaultValue(kind) : v;
    }
}
