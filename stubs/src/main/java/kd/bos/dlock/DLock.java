// Stand-in for the platform's distributed lock, within one JVM: one reentrant lock per key name.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;
    private int holds;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public boolean tryLock() {
        return count(lock.tryLock());
    }

    /** Waits until the lock is obtained. */
    public void lock() {
        lock.lock();
        count(true);
    }

    /** Waits up to millis for the lock. */
    public boolean tryLock(long millis) {
        try {
            return count(lock.tryLock(millis, TimeUnit.MILLISECONDS));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private boolean count(boolean got) {
        if (got) {
            holds++;
        }
        return got;
    }

    /** Releases one hold taken through this instance; nothing when it holds none. */
    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    /** Releases every hold still taken through this instance. */
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
