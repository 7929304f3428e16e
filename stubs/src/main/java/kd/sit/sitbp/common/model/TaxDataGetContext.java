// Stand-in for the sibling module's context of raw data queries (status, values, file matching):
// the requested source data keys, the query to run and one result map per key.
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class TaxDataGetContext extends TaxDataBaseContext<Map<String, Object>> {
    private static final long serialVersionUID = 1L;
    private String queryEntity;
    private PropertiesQueryInfo queryInfo;
    private boolean returnList;

    /** Registers the query: entity key (without the app prefix) and fields; returns its select list. */
    public PropertiesQueryInfo query(String entity, String[] fields) {
        this.queryEntity = entity;
        this.queryInfo = PropertiesQueryInfo.special(entity, fields);
        return queryInfo;
    }

    public String queryEntity() {
        return queryEntity;
    }

    public PropertiesQueryInfo queryInfo() {
        return queryInfo;
    }

    /** The response data becomes a list of the result maps instead of a map by key. */
    public void returnList() {
        returnList = true;
    }

    /** Keys of the request's "data": plain keys or maps holding "srcDataKey". */
    public Set<String> getSrcDataKeyList() {
        Set<String> keys = new LinkedHashSet<>();
        Object data = getTempParam("data");
        if (data == null) {
            data = getFixParam("data");
        }
        if (data instanceof Collection) {
            for (Object o : (Collection<?>) data) {
                Object key = o instanceof Map ? ((Map<?, ?>) o).get("srcDataKey") : o;
                if (key != null) {
                    keys.add(String.valueOf(key));
                }
            }
        } else if (data != null) {
            keys.add(String.valueOf(data));
        }
        return keys;
    }

    @Override
    protected Object resultData() {
        return returnList ? new ArrayList<>(bizData().values()) : super.resultData();
    }
}
