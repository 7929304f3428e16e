// Stand-in for the sibling module's business handler: R = unit, S = raw request, T = context.
package kd.sit.sitbp.common.api;

public interface BizHandler<R, S, T> {
    /** A new, empty context for the request. */
    T newParam(S param);

    /** Fills the head of a new context (not run for a context recovered from the cache). */
    void prepareHead(T ctx);

    /** Turns the request body into units; a handler without a body step keeps this. */
    default void prepareBody(T ctx) {
    }

    /** Validation-only run; handlers without a separate validation keep this. */
    default void validateData(T ctx) {
    }

    void dealData(T ctx);

    /** Re-attaches the runtime state of a context recovered from the cache. */
    default void recoveryFromCache(T ctx, S param) {
    }

    /** Releases what the operation holds once it is over. */
    default void releaseOpResource(T ctx) {
    }
}
