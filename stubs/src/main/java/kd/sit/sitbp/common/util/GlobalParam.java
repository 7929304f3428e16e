// Stand-in for the sibling module's thread-bound global parameters.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

public class GlobalParam {
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    /** Clears the current thread's parameters. */
    public static void remove() {
        PARAMS.remove();
    }
}
