// Stand-in for the sibling module's helper that stamps system fields before a save.
package kd.sit.sitbp.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class SitBaseUtil {
    /** Modifier and modify time; a new object (id 0) also gets creator and create time. */
    public static void initSystemProp(DynamicObject obj) {
        if (obj.getLong("id") == 0L) {
            initSystemProp4Create(obj);
            return;
        }
        stamp(obj, "modifier", "modifytime");
    }

    public static void initSystemProp4Create(DynamicObject obj) {
        stamp(obj, "creator", "createtime");
        stamp(obj, "modifier", "modifytime");
    }

    /** Sets user and time on the fields the entity has. */
    private static void stamp(DynamicObject obj, String userField, String timeField) {
        if (obj.getDataEntityType().getProperties().containsKey(userField)) {
            obj.set(userField, RequestContext.get().getCurrUserId());
        }
        if (obj.getDataEntityType().getProperties().containsKey(timeField)) {
            obj.set(timeField, new Date());
        }
    }
}
