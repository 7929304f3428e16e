// Stand-in for the sitbs module's remote service ISITBSService: country of a tax app.
package kd.sit.sitbs.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SITBSService {
    /** Country id (as a string) of the app's enabled, audited app-country relation; null when none. */
    public String getCountryIdByServiceAppId(String appId) {
        DynamicObject rel = new HRBaseServiceHelper("sitbs_appcountryrel").queryOne("id,country", new QFilter[]{
            new QFilter("app.number", "=", appId), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
        return rel == null ? null : String.valueOf(rel.getLong("country.id"));
    }
}
