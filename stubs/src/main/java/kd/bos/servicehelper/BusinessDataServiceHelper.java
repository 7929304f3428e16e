// Stand-in for the platform's BusinessDataServiceHelper: resolves the references of rows.
package kd.bos.servicehelper;

import host.Schema;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BusinessDataServiceHelper {

    /** Reads every reference of the rows from the store, so the referenced fields can be read. */
    public static void loadRefence(Object[] rows, DynamicObjectType type) {
        for (Object row : rows) {
            for (Schema.Field f : type.entity().fields.values()) {
                if (f.kind == Schema.Kind.REF) {
                    ((DynamicObject) row).getDynamicObject(f.name);
                }
            }
        }
    }
}
