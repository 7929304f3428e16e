// Stand-in for the HR base platform's concurrent map that accepts null keys and values.
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class NullableConcurrentHashMap<K, V> extends AbstractMap<K, V> {
    private static final Object NULL = new Object();
    private final ConcurrentHashMap<Object, Object> map;
    private final boolean nullable;

    /** nullable=false makes it reject null keys and values like a plain ConcurrentHashMap. */
    public NullableConcurrentHashMap(int initialCapacity, boolean nullable) {
        this.map = new ConcurrentHashMap<>(initialCapacity);
        this.nullable = nullable;
    }

    private Object mask(Object o) {
        if (o == null && !nullable) {
            throw new NullPointerException();
        }
        return o == null ? NULL : o;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unmask(Object o) {
        return o == NULL ? null : (T) o;
    }

    public V get(Object key) {
        return unmask(map.get(key == null ? NULL : key));
    }

    public V put(K key, V value) {
        return unmask(map.put(mask(key), mask(value)));
    }

    public V remove(Object key) {
        return unmask(map.remove(key == null ? NULL : key));
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key == null ? NULL : key);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    /** Atomic, like ConcurrentHashMap.computeIfAbsent; a present null value counts as absent. */
    public V computeIfAbsent(K key, Function<? super K, ? extends V> fn) {
        Object k = mask(key);
        Object v = map.get(k);
        if (v != null && v != NULL) {
            return unmask(v);
        }
        return unmask(map.compute(k, (kk, old) -> {
            if (old != null && old != NULL) {
                return old;
            }
            V nv = fn.apply(key);
            return nv == null ? old : nv;
        }));
    }

    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<Entry<K, V>>() {
            public Iterator<Entry<K, V>> iterator() {
                Iterator<Entry<Object, Object>> it = map.entrySet().iterator();
                return new Iterator<Entry<K, V>>() {
                    public boolean hasNext() {
                        return it.hasNext();
                    }

                    public Entry<K, V> next() {
                        Entry<Object, Object> e = it.next();
                        K k = unmask(e.getKey());
                        return new SimpleEntry<K, V>(k, unmask(e.getValue())) {
                            public V setValue(V v) {
                                super.setValue(v);
                                return NullableConcurrentHashMap.this.put(k, v);
                            }
                        };
                    }

                    public void remove() {
                        it.remove();
                    }
                };
            }

            public int size() {
                return map.size();
            }
        };
    }
}
