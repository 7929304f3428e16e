// Stand-in for the permission service: data rules are perm_datarule rows; base data belongs to its create org.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class SITPermissionServiceHelper {
    private SITPermissionServiceHelper() {
    }

    /**
     * The data-rule filters of the operation on the entity (to be and-ed); empty when no rule limits the data,
     * null when a rule with compare "none" denies all data.
     */
    public static List<QFilter> getAuthorizedDataRuleQFilterByOpKey(String appId, String entityName, String opKey) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and(new QFilter("entitynum", "=", entityName));
        filter.and(new QFilter("opkey", "=", opKey));
        List<QFilter> filters = new ArrayList<>();
        for (DynamicObject rule : new HRBaseServiceHelper("perm_datarule").queryOriginalCollection("prop,cp,value", filter.toArray())) {
            if ("none".equals(rule.getString("cp"))) {
                return null;
            }
            filters.add(new QFilter(rule.getString("prop"), rule.getString("cp"), rule.getString("value")));
        }
        return filters;
    }

    /** Base data usable by the org: created by it, or shared with all orgs (ctrlstrategy "5"); null for no org. */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        if (orgId == 0L) {
            return null;
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("ctrlstrategy", "=", "5"));
    }
}
