// Stand-in for the platform's per-thread request context: current user and trace id.
package kd.bos.context;

import kd.bos.trace.util.TraceIdUtil;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final long currUserId;
    private String traceId;

    private RequestContext(long currUserId, String traceId) {
        this.currUserId = currUserId;
        this.traceId = traceId;
    }

    /** The thread's context; a new one (user from system property host.userId, default 1) when none is set. */
    public static RequestContext get() {
        RequestContext c = CURRENT.get();
        if (c == null) {
            c = new RequestContext(Long.getLong("host.userId", 1L), TraceIdUtil.createTraceIdString());
            CURRENT.set(c);
        }
        return c;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Installs a copy of ctx (or of this thread's context when null) on the current thread. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext src = ctx == null ? get() : ctx;
        RequestContext c = new RequestContext(src.currUserId, src.traceId);
        CURRENT.set(c);
        return c;
    }

    static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
