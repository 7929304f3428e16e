// Stand-in for the HR base platform's plug-in proxy factory.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T plugin, Class<T> type, String extPoint, Object filter) {
        return new HRPluginProxy<>(plugin);
    }
}
