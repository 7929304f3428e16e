// Stand-in for the platform's binder that makes a request context the current thread's context.
package kd.bos.context;

public class RequestContextThreadBinder {
    public static void bind(RequestContext ctx) {
        RequestContext.set(ctx);
    }
}
