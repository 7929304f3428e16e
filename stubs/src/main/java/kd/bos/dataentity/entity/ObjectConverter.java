// Stand-in for the platform's ObjectConverter: converts a value to Long (the only type the module asks for).
package kd.bos.dataentity.entity;

import host.Schema;
import host.Store;

public class ObjectConverter {

    public static Object convert(Object value, Class<?> type, boolean nullToDefault) {
        if (type != Long.class) {
            throw new IllegalArgumentException("conversion to " + type.getName() + " not supported");
        }
        Object v = Store.convert(Schema.Kind.LONG, value);
        return v == null && nullToDefault ? Store.defaultValue(Schema.Kind.LONG) : v;
    }
}
