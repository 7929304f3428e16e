// Stand-in for the HR base platform's object helper.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class HRObjectUtils {
    /** Null, empty string, collection, map or array; any other object (a DynamicObject too) is not empty. */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
