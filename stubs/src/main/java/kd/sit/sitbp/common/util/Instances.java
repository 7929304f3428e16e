// Shared singleton instances of registered implementation classes (used by the factories here).
package kd.sit.sitbp.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Instances {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private Instances() {
    }

    /** The single instance of the class (no-arg constructor). */
    static Object of(String className) {
        return SINGLETONS.computeIfAbsent(className, n -> {
            try {
                return Class.forName(n).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot instantiate " + n, e);
            }
        });
    }
}
