// Stand-in for the platform's code rules: numbers rows that have none, per entity.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Blank numbers become the upper-cased entity name plus a six-digit per-entity counter, e.g.
 * ABC000001.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> SEQ = new ConcurrentHashMap<>();

    public static void injectNumbers(String entity, List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            String number = row.getString("number");
            if (number == null || number.isEmpty()) {
                row.set("number", entity.toUpperCase() + String.format("%06d", SEQ.computeIfAbsent(entity, k -> new AtomicLong()).incrementAndGet()));
            }
        }
    }
}
