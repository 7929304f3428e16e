// Stand-in for the salary module's remote service ICalTableService: the tax source data of a salary
// calculation task (hscs_caltask head, hscs_taxsrcdata rows per source data key).
package kd.swc.hscs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class CalTableService {
    /**
     * Complete tax calculation params of the task's source data keys: task head (country, currency,
     * payDate, calTaskNumber, calTaskName) and per key {srcDataKey, taxFile, taxUnit, items}; a key with
     * no source data comes back with success=false.
     */
    public Map<String, Object> getTaxSourceItemResultValue(Map<String, Object> param) {
        Map<String, Object> result = new HashMap<>(16);
        Long calTaskId = BaseDataConverter.convert(param.get("calTaskId"), Long.class);
        result.put("operateKey", param.get("operateKey"));
        result.put("calTaskId", param.get("calTaskId"));
        result.put("calBatchId", param.get("calBatchId"));
        DynamicObject task = new HRBaseServiceHelper("hscs_caltask").queryOne("id,number,name,paydate,currency,country",
            new QFilter[]{new QFilter("id", "=", calTaskId)});
        if (task != null) {
            result.put("calTaskNumber", task.getString("number"));
            result.put("calTaskName", task.getString("name"));
            result.put("payDate", task.getDate("paydate"));
            result.put("currency", task.getLong("currency.id"));
            result.put("country", task.getLong("country.id"));
        }
        List<String> keys = new ArrayList<>();
        for (Object datum : (List<?>) param.get("data")) {
            keys.add(String.valueOf(datum instanceof Map ? ((Map<?, ?>) datum).get("srcDataKey") : datum));
        }
        Map<String, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper("hscs_taxsrcdata").loadDynamicObjectArray(new QFilter[]{
            new QFilter("caltask.id", "=", calTaskId), new QFilter("srcdatakey", "in", keys)})) {
            rows.put(row.getString("srcdatakey"), row);
        }
        List<Map<String, Object>> data = new ArrayList<>(keys.size());
        for (String key : keys) {
            Map<String, Object> datum = new HashMap<>(8);
            data.add(datum);
            datum.put("srcDataKey", key);
            DynamicObject row = rows.get(key);
            if (row == null) {
                datum.put("success", false);
                datum.put("message", ResManager.loadKDString("核算任务中没有源数据{0}。", "CalTableService_0", "swc-hscs-business", key));
                continue;
            }
            datum.put("taxFile", row.getLong("taxfile"));
            datum.put("taxUnit", row.getLong("taxunit.id"));
            List<Map<String, Object>> items = new ArrayList<>();
            for (DynamicObject entry : row.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> item = new HashMap<>(8);
                item.put("taxItem", entry.getLong("taxitem.id"));
                item.put("taxCategory", entry.getLong("taxcategory.id"));
                item.put("dataDirect", entry.getString("datadirect"));
                item.put("itemValue", entry.getString("itemvalue"));
                items.add(item);
            }
            datum.put("items", items);
        }
        result.put("data", data);
        return result;
    }
}
