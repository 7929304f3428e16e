// Stand-in for the platform's thread pools: real threads, with a global count of unfinished tasks.
package host;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;

public final class Pools {
    private static final Log LOG = LogFactory.getLog(Pools.class);
    private static final Object LOCK = new Object();
    private static int unfinished;

    private Pools() {
    }

    /** A pool of daemon threads named name-n; tasks run with a copy of the submitter's request context. */
    public static ThreadPool newPool(String name, int threads) {
        AtomicInteger n = new AtomicInteger();
        ExecutorService ex = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        return new ThreadPool() {
            public void execute(Runnable task) {
                run(ex, name, task);
            }

            public <T> Future<T> submit(Callable<T> task) {
                FutureTask<T> f = new FutureTask<>(task);
                run(ex, name, f);
                return f;
            }
        };
    }

    private static void run(ExecutorService ex, String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        synchronized (LOCK) {
            unfinished++;
        }
        try {
            ex.execute(() -> {
                try {
                    RequestContext.copyAndSet(ctx);
                    task.run();
                } catch (Throwable t) {
                    LOG.error("task failed in pool " + name, t);
                } finally {
                    done();
                }
            });
        } catch (RuntimeException e) {
            done();
            throw e;
        }
    }

    private static void done() {
        synchronized (LOCK) {
            unfinished--;
            LOCK.notifyAll();
        }
    }

    /** Blocks until every task submitted to any pool has finished. */
    public static void awaitQuiet() {
        synchronized (LOCK) {
            while (unfinished > 0) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
