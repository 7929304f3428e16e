// Stand-in for the platform's application cache: in-memory, one thread-safe map per region.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new Region());
    }

    private static final class Region implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        /**
         * The stored value when it is a T; a String is parsed into a number or Boolean T, or as JSON
         * into another T; a JSON object / map is converted to the bean T.
         */
        public <T> T get(String key, Class<T> type) {
            Object v = values.get(key);
            if (v == null || type.isInstance(v)) {
                return type.cast(v);
            }
            if (v instanceof String && !Number.class.isAssignableFrom(type) && type != Boolean.class) {
                return JSON.parseObject((String) v, type);
            }
            return TypeUtils.castToJavaBean(v, type);
        }

        /** A null value removes the key. */
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        public void remove(String key) {
            values.remove(key);
        }
    }
}
