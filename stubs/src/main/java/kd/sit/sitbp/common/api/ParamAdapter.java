// Stand-in for the sibling module's parameter adapter: raw request S -> context T with units R.
package kd.sit.sitbp.common.api;

import kd.sit.sitbp.common.model.ParamConfig;

public interface ParamAdapter<R, S, T> {
    /** Adapts the request into a context (never null; check its isSuccess()). */
    T adapt(ParamConfig<T> config, S param, BizHandler<R, S, T> handler);

    /** Releases the resources of the operation the request names. */
    void releaseOpResource(ParamConfig<T> config, S param, BizHandler<R, S, T> handler);
}
