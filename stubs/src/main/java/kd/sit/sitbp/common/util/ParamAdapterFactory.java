// Stand-in for the sibling module's parameter adapter registry: registrations section "paramAdapters"
// (adapter type -> {srcType -> implementation class}); one instance per class.
package kd.sit.sitbp.common.util;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Registrations;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.api.BizHandler;
import kd.sit.sitbp.common.api.ParamAdapter;
import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxDataBaseContext;

public class ParamAdapterFactory {
    /** The adapter for the "srcType" of the params, or a failure naming the unsupported source. */
    public static <A> BaseResult<A> getBySrcType(Class<A> adapterClass, Map<String, Object> params) {
        Object srcType = params.get("srcType");
        A adapter = getBySrcType(adapterClass, srcType == null ? null : String.valueOf(srcType));
        return adapter != null ? BaseResult.success(adapter)
            : BaseResult.fail(ResManager.loadKDString("暂不支持{0}系统接入。", "ParamAdapterFactory_1", "sit-sitbp-common", srcType));
    }

    /** The adapter registered for the type and source type; null when none is. */
    public static <A> A getBySrcType(Class<A> adapterClass, String srcType) {
        JSONObject byType = Registrations.section("paramAdapters").getJSONObject(adapterClass.getName());
        String impl = byType == null || srcType == null ? null : byType.getString(srcType);
        return impl == null ? null : adapterClass.cast(Instances.of(impl));
    }

    /**
     * Adapts the params with the adapter of their source type (a concrete adapter class serves every
     * source type it is not registered for); the result fails with the context's messages.
     */
    public static <R, S, T, A extends ParamAdapter<R, S, T>> BaseResult<T> adapter(Class<A> adapterClass,
        BizHandler<R, S, T> handler, ParamConfig<T> config, S params) {
        Object srcType = params instanceof Map ? ((Map<?, ?>) params).get("srcType") : null;
        A adapter = getBySrcType(adapterClass, srcType == null ? null : String.valueOf(srcType));
        if (adapter == null && !adapterClass.isInterface() && !Modifier.isAbstract(adapterClass.getModifiers())) {
            adapter = adapterClass.cast(Instances.of(adapterClass.getName()));
        }
        if (adapter == null) {
            return BaseResult.fail(ResManager.loadKDString("暂不支持{0}系统接入。", "ParamAdapterFactory_1", "sit-sitbp-common", srcType));
        }
        T ctx = adapter.adapt(config, params, handler);
        if (ctx instanceof TaxDataBaseContext && !((TaxDataBaseContext<?>) ctx).isSuccess()) {
            List<String> msgs = ((TaxDataBaseContext<?>) ctx).getMessage();
            return new BaseResult<>(false, msgs == null ? null : String.join(";", msgs), ctx);
        }
        return BaseResult.success(ctx);
    }
}
