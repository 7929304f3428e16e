// Stand-in for the sibling module's service registry: registrations section "bizServices"
// (name -> implementation class); one instance per class.
package kd.sit.sitbp.common.util;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Registrations;
import kd.sit.sitbp.common.api.BizService;

public class BizServiceFactory {
    /** The service registered under the name; null when none is. */
    public static BizService lookup(String name) {
        String impl = Registrations.section("bizServices").getString(name);
        return impl == null ? null : (BizService) Instances.of(impl);
    }

    /** The first registered service implementing the type; null when none does. */
    public static <T> T lookup(Class<T> clazz) {
        JSONObject section = Registrations.section("bizServices");
        for (Map.Entry<String, Object> e : section.entrySet()) {
            String impl = String.valueOf(e.getValue());
            try {
                if (clazz.isAssignableFrom(Class.forName(impl))) {
                    return clazz.cast(Instances.of(impl));
                }
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException("registered service class is missing: " + impl, ex);
            }
        }
        return null;
    }
}
