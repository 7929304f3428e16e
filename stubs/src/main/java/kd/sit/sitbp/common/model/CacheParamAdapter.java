// Stand-in for the sibling module's caching parameter adapter. A request is adapted into a context: a new
// one (newParam, params, decorate, prepareHead) or the one cached under cacheKey (read back, params,
// decorate, recoveryFromCache); then prepareBody. A changed, successful context is cached again
// (Java-serialized, Base64) so later batches of the operation reuse its head.
package kd.sit.sitbp.common.model;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.api.BizHandler;
import kd.sit.sitbp.common.api.ParamAdapter;

public abstract class CacheParamAdapter<R, S extends Map<String, Object>, T extends TaxDataBaseContext<R>>
    implements ParamAdapter<R, S, T> {
    private static final Log LOGGER = LogFactory.getLog(CacheParamAdapter.class);

    protected abstract void decorateParamContext(T ctx, S rawParam);

    protected abstract String cacheKey(S param);

    protected abstract IAppCache cache();

    @Override
    public T adapt(ParamConfig<T> config, S param, BizHandler<R, S, T> handler) {
        String key = cacheKey(param);
        T ctx = read(key);
        boolean recovered = ctx != null;
        if (!recovered) {
            ctx = handler.newParam(param);
            ctx.changed();
        }
        config.fill(ctx, param);
        config.standardValidate(ctx);
        if (!ctx.isSuccess()) {
            return ctx;
        }
        decorateParamContext(ctx, param);
        if (recovered) {
            handler.recoveryFromCache(ctx, param);
        } else {
            handler.prepareHead(ctx);
        }
        if (ctx.isSuccess()) {
            handler.prepareBody(ctx);
        }
        if (key != null && ctx.isChanged() && ctx.isSuccess()) {
            write(key, ctx);
        }
        return ctx;
    }

    /** Lets the handler release what the cached operation holds, then drops the cached context. */
    @Override
    public void releaseOpResource(ParamConfig<T> config, S param, BizHandler<R, S, T> handler) {
        String key = cacheKey(param);
        T ctx = read(key);
        if (ctx == null) {
            return;
        }
        config.fill(ctx, param);
        handler.releaseOpResource(ctx);
        cache().remove(key);
    }

    @SuppressWarnings("unchecked")
    private T read(String key) {
        String value = key == null ? null : cache().get(key, String.class);
        if (value == null || value.isEmpty()) {
            return null;
        }
        T ctx = (T) SerializationUtils.deSerializeFromBase64(value);
        ctx.afterRecovery();
        return ctx;
    }

    private void write(String key, T ctx) {
        try {
            cache().put(key, SerializationUtils.serializeToBase64(ctx));
        } catch (RuntimeException e) {
            LOGGER.error("context of " + key + " is not cached", e);
        }
    }
}
