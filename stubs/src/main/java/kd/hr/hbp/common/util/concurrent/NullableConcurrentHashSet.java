// Stand-in for the HR base platform's concurrent set that accepts null.
package kd.hr.hbp.common.util.concurrent;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class NullableConcurrentHashSet<E> extends AbstractSet<E> {
    private final Set<E> set;

    public NullableConcurrentHashSet(int initialCapacity) {
        set = Collections.newSetFromMap(new NullableConcurrentHashMap<E, Boolean>(initialCapacity, true));
    }

    public boolean add(E e) {
        return set.add(e);
    }

    public boolean remove(Object o) {
        return set.remove(o);
    }

    public boolean contains(Object o) {
        return set.contains(o);
    }

    public Iterator<E> iterator() {
        return set.iterator();
    }

    public int size() {
        return set.size();
    }

    public void clear() {
        set.clear();
    }
}
