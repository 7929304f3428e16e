// Stand-in for the sibling module's request parameter tree. Declared persisted params become the
// context's fix params, other declared params temp params; undeclared params become temp and extra
// params. A "list" param's single child describes its elements, a "map" param's children its entries.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class ParamConfig<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String PROJECT = "sit-sitbp-common";
    private String name;
    private String dataType;
    private boolean required;
    private boolean persist;
    private List<ParamConfig<?>> children;

    public List<ParamConfig<?>> computeChildrenIfAbsent(int cap) {
        if (children == null) {
            children = new ArrayList<>(cap);
        }
        return children;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setPersist(boolean persist) {
        this.persist = persist;
    }

    /** Puts the raw request parameters into the context. */
    void fill(TaxDataBaseContext<?> ctx, Map<String, Object> raw) {
        Set<String> declared = new HashSet<>();
        for (ParamConfig<?> c : computeChildrenIfAbsent(0)) {
            if (c.name == null) {
                continue;
            }
            declared.add(c.name);
            if (raw.containsKey(c.name)) {
                if (c.persist) {
                    ctx.addFixParam(c.name, raw.get(c.name));
                } else {
                    ctx.addTempParam(c.name, raw.get(c.name));
                }
            }
        }
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            if (!declared.contains(e.getKey())) {
                ctx.addTempParam(e.getKey(), e.getValue());
                ctx.addExtraParam(e.getKey(), e.getValue());
            }
        }
    }

    /** Checks the declared params in the context (presence, type, list elements, map entries). */
    protected void standardValidate(T ctx) {
        TaxDataBaseContext<?> context = (TaxDataBaseContext<?>) ctx;
        for (ParamConfig<?> c : computeChildrenIfAbsent(0)) {
            if (c.name != null && !c.check(context, c.persist ? context.getFixParam(c.name) : context.getTempParam(c.name), c.name)) {
                return;
            }
        }
    }

    private boolean check(TaxDataBaseContext<?> ctx, Object value, String path) {
        if (isEmpty(value)) {
            if (required) {
                ctx.requestFail(ResManager.loadKDString("参数【{0}】不能为空。", "ParamConfig_0", PROJECT, path));
                return false;
            }
            return true;
        }
        if (!typeMatches(value)) {
            ctx.requestFail(ResManager.loadKDString("参数【{0}】的值【{1}】不是{2}类型。", "ParamConfig_1", PROJECT, path, value, dataType));
            return false;
        }
        if ("list".equals(dataType) && children != null && !children.isEmpty()) {
            int i = 0;
            for (Object element : (Collection<?>) value) {
                if (!children.get(0).check(ctx, element, path + "[" + i++ + "]")) {
                    return false;
                }
            }
        } else if ("map".equals(dataType) && children != null && !Boolean.FALSE.equals(((Map<?, ?>) value).get("success"))) {
            // an entry already marked failed is left to the handler
            for (ParamConfig<?> c : children) {
                if (c.name != null && !c.check(ctx, ((Map<?, ?>) value).get(c.name), path + "." + c.name)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty()
            || value instanceof Collection && ((Collection<?>) value).isEmpty() || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }

    private boolean typeMatches(Object value) {
        if (dataType == null) {
            return true;
        }
        boolean structured = value instanceof Map || value instanceof Collection;
        switch (dataType) {
            case "list":
                return value instanceof Collection;
            case "map":
                return value instanceof Map;
            case "STRING":
                return !structured;
            case "BOOLEAN":
                return value instanceof Boolean || "true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())
                    || "1".equals(value.toString()) || "0".equals(value.toString());
            case "DATE":
                return !structured && BaseDataConverter.convert(value, java.util.Date.class, null) != null;
            case "LONG":
                return !structured && BaseDataConverter.convert(value, Long.class, null) != null;
            default:
                return true;
        }
    }
}
