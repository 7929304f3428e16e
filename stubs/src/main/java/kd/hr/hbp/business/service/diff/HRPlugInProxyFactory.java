// Stand-in for the HR base platform's plug-in proxy factory.
package kd.hr.hbp.business.service.diff;

import host.Registrations;

public class HRPlugInProxyFactory {
    /** A proxy over the plug-in registered in "extensions" under extPoint, else over the default plug-in. */
    public static <T> HRPluginProxy<T> create(T plugin, Class<T> type, String extPoint, Object filter) {
        String impl = Registrations.section("extensions").getString(extPoint);
        if (impl == null) {
            return new HRPluginProxy<>(plugin);
        }
        try {
            return new HRPluginProxy<>(type.cast(Class.forName(impl).getDeclaredConstructor().newInstance()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + impl + " of " + extPoint + " cannot be created", e);
        }
    }
}
