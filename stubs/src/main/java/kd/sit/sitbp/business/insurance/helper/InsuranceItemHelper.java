// Stand-in for the insurance item helper: precision of sitbs_insuranceitem rows.
package kd.sit.sitbp.business.insurance.helper;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.InsuredStandard;

public final class InsuranceItemHelper {
    private InsuranceItemHelper() {
    }

    /**
     * Item id -> precision of the given items (all items when empty): scale = decimals, dataround = a RoundingMode
     * name (half up when empty).
     */
    public static Map<Long, InsuredStandard> getInsuranceItemInfo(Optional<Set<Long>> itemIds) {
        QFilter[] filters = itemIds.isPresent() ? new QFilter("id", "in", itemIds.get()).toArray() : new QFilter[0];
        DynamicObjectCollection items = new HRBaseServiceHelper("sitbs_insuranceitem").queryOriginalCollection("id,scale,dataround", filters);
        Map<Long, InsuredStandard> result = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            String round = item.getString("dataround");
            RoundingMode mode = round == null || round.isEmpty() ? RoundingMode.HALF_UP : RoundingMode.valueOf(round);
            result.put(item.getLong("id"), new InsuredStandard(item.getInt("scale"), mode.ordinal()));
        }
        return result;
    }
}
