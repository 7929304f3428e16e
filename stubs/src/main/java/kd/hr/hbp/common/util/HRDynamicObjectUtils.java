// Stand-in for the HR platform's HRDynamicObjectUtils: copies the fields two rows share.
package kd.hr.hbp.common.util;

import host.Schema;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    /** Copies every field of the source that the target's entity also has, except the id; entry rows are appended as copies. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Schema.Field f : source.getDataEntityType().entity().fields.values()) {
            if ("id".equals(f.name) || target.getDataEntityType().entity().field(f.name) == null) {
                continue;
            }
            if (f.isCollection()) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(f.name);
                source.getDynamicObjectCollection(f.name).forEach(row -> copy(row, rows.addNew()));
            } else {
                target.set(f.name, f.kind == Schema.Kind.REF ? source.getDynamicObject(f.name) : source.get(f.name));
            }
        }
    }
}
