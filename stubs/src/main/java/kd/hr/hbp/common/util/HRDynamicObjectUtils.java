// Stand-in for the HR platform's HRDynamicObjectUtils: copies the fields two rows share.
package kd.hr.hbp.common.util;

import host.Schema;
import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {

    /** Copies every field of the source that the target's entity also has, except the id. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Schema.Field f : source.getDataEntityType().entity().fields.values()) {
            if (!"id".equals(f.name) && !f.isCollection() && target.getDataEntityType().entity().field(f.name) != null) {
                target.set(f.name, f.kind == Schema.Kind.REF ? source.getDynamicObject(f.name) : source.get(f.name));
            }
        }
    }
}
