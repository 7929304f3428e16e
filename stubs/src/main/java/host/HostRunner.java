// Stand-in for the platform host: runs scenario files (data, cache, message or call) and prints results and row changes.
package host;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.sit.sitbp.common.util.BizServiceFactory;

public final class HostRunner {

    private HostRunner() {
    }

    /** Runs each scenario file in turn in one JVM; "file.json#name" runs the scenario under that key of the file. */
    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] part = arg.split("#", 2);
            JSONObject scenario = JSON.parseObject(new String(Files.readAllBytes(Paths.get(part[0])), StandardCharsets.UTF_8), Feature.OrderedField);
            System.out.println(JSON.toJSONString(run(part.length > 1 ? scenario.getJSONObject(part[1]) : scenario),
                    SerializerFeature.PrettyFormat, SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteMapNullValue,
                    SerializerFeature.IgnoreErrorGetter, SerializerFeature.WriteNonStringKeyAsString));
        }
        System.exit(0);
    }

    /** Runs one scenario and returns {result, published, created, changed, deleted}. */
    public static Map<String, Object> run(JSONObject scenario) throws Exception {
        JSONObject data = scenario.getJSONObject("data");
        for (String entity : data == null ? new ArrayList<String>() : data.keySet()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Object row : data.getJSONArray(entity)) {
                rows.add((JSONObject) row);
            }
            Store.load(entity, rows);
        }
        JSONObject cache = scenario.getJSONObject("cache");
        for (String region : cache == null ? new ArrayList<String>() : cache.keySet()) {
            JSONObject values = cache.getJSONObject(region);
            for (String key : values.keySet()) {
                AppCache.get(region).put(key, typed(values.get(key)));
            }
        }
        int published = Bus.published().size();
        Map<String, Map<Long, Map<String, Object>>> before = Store.snapshot();
        Map<String, Object> out = new LinkedHashMap<>();
        JSONObject message = scenario.getJSONObject("message");
        if (message != null) {
            String consumer = message.getString("consumer");
            Bus.deliver(consumer != null ? consumer : Registrations.section("queues").getString(message.getString("queue")),
                    typed(message.get("body")));
        }
        JSONObject call = scenario.getJSONObject("call");
        if (call != null) {
            out.put("result", call(call));
        }
        do {
            Pools.awaitQuiet();
        } while (Bus.deliverPending());
        out.put("published", Bus.published().subList(published, Bus.published().size()));
        diff(before, Store.snapshot(), out);
        return out;
    }

    /** A JSON value where each {"@class": type, "value": json, "@elem": element type, "@base64": true} becomes that object. */
    private static Object typed(Object v) throws ClassNotFoundException {
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, typed(array.get(i)));
            }
        }
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject spec = (JSONObject) v;
        if (!spec.containsKey("@class")) {
            for (Map.Entry<String, Object> e : spec.entrySet()) {
                e.setValue(typed(e.getValue()));
            }
            return spec;
        }
        Object value = TypeUtils.cast(spec.get("value"), Class.forName(spec.getString("@class")), ParserConfig.getGlobalInstance());
        if (spec.containsKey("@elem") && value instanceof List) {
            Class<?> elem = Class.forName(spec.getString("@elem"));
            List<Object> list = (List<Object>) value;
            list.replaceAll(e -> TypeUtils.cast(e, elem, ParserConfig.getGlobalInstance()));
        }
        return spec.getBooleanValue("@base64") ? SerializationUtils.serializeToBase64(value) : value;
    }

    /** Calls {service: BizService name or class name, new: constructor args, method, args}; args are converted to the parameter types. */
    private static Object call(JSONObject call) throws Exception {
        String service = call.getString("service");
        Object target;
        Class<?> type;
        if (Registrations.section("bizServices").containsKey(service)) {
            target = BizServiceFactory.lookup(service);
            type = target.getClass();
        } else {
            type = Class.forName(service);
            target = type.isInterface() ? BizServiceFactory.lookup(type) : null;
            type = target != null ? target.getClass() : type;
        }
        JSONArray args = (JSONArray) typed(call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args"));
        if (call.containsKey("new")) {
            target = construct(type, (JSONArray) typed(call.getJSONArray("new")));
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(call.getString("method")) && m.getParameterCount() == args.size()) {
                if (target == null && !Modifier.isStatic(m.getModifiers())) {
                    target = type.getDeclaredConstructor().newInstance();
                }
                return m.invoke(target, cast(args, m.getGenericParameterTypes()));
            }
        }
        throw new NoSuchMethodException(service + "." + call.getString("method") + " with " + args.size() + " arguments");
    }

    private static Object construct(Class<?> type, JSONArray args) throws Exception {
        for (Constructor<?> c : type.getDeclaredConstructors()) {
            if (c.getParameterCount() == args.size()) {
                c.setAccessible(true);
                return c.newInstance(cast(args, c.getGenericParameterTypes()));
            }
        }
        throw new NoSuchMethodException(type.getName() + " constructor with " + args.size() + " arguments");
    }

    /** The arguments converted to the parameter types. */
    private static Object[] cast(JSONArray args, Type[] types) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
        }
        return values;
    }

    private static void diff(Map<String, Map<Long, Map<String, Object>>> before, Map<String, Map<Long, Map<String, Object>>> after,
                             Map<String, Object> out) {
        Map<String, List<Object>> created = new LinkedHashMap<>();
        Map<String, List<Object>> changed = new LinkedHashMap<>();
        Map<String, List<Object>> deleted = new LinkedHashMap<>();
        after.forEach((entity, rows) -> rows.forEach((id, row) -> {
            Map<String, Object> old = before.getOrDefault(entity, new LinkedHashMap<>()).get(id);
            if (old == null) {
                created.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
            } else if (!Objects.equals(String.valueOf(old), String.valueOf(row))) {
                changed.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
            }
        }));
        before.forEach((entity, rows) -> rows.forEach((id, row) -> {
            if (!after.getOrDefault(entity, new LinkedHashMap<>()).containsKey(id)) {
                deleted.computeIfAbsent(entity, k -> new ArrayList<>()).add(row);
            }
        }));
        out.put("created", created);
        out.put("changed", changed);
        out.put("deleted", deleted);
    }
}
