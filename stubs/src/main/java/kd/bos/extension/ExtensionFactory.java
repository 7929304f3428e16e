// Stand-in for the platform's extension registry: classes registered in registrations "extensions".
package kd.bos.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.Registrations;

public class ExtensionFactory<T> {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();
    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    /** The single instance of the class registered under key; null when nothing is registered. */
    public T getExtension(String key) {
        String impl = Registrations.section("extensions").getString(key);
        if (impl == null) {
            return null;
        }
        return type.cast(INSTANCES.computeIfAbsent(key, k -> {
            try {
                return Class.forName(impl).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension " + k + " -> " + impl + " cannot be created", e);
            }
        }));
    }
}
