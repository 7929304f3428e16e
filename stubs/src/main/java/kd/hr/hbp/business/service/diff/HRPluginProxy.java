// Stand-in for the HR base platform's plug-in proxy over one plug-in instance.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T plugin;

    HRPluginProxy(T plugin) {
        this.plugin = plugin;
    }

    /** Applies fn to the plug-in and returns the results (one per plug-in). */
    public <R> List<R> callReplaceIfPresent(Function<T, R> fn) {
        List<R> results = new ArrayList<>();
        if (plugin != null) {
            results.add(fn.apply(plugin));
        }
        return results;
    }
}
