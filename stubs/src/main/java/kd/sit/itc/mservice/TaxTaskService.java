// Stand-in for the itc module's remote service ITaxTaskService: tax tasks of a period created from the
// enabled task templates (itc_taxtasktpl) of the tax units.
package kd.sit.itc.mservice;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SitBaseUtil;

public class TaxTaskService {
    /**
     * For each enabled template holding some of the units, one task of the period with those units
     * (undeclared) and an empty snapshot. Result {success, message?, data: {taskId: unit ids}}.
     */
    public Map<String, Object> creatTaxTaskByTaxTaskTpl(Long periodId, Set<Long> unitIds) {
        Map<String, Object> res = new HashMap<>(4);
        Map<Long, Set<Long>> data = new HashMap<>();
        res.put("data", data);
        DynamicObject period = new HRBaseServiceHelper("sitbs_taxperiod").queryOne("id,number,startdate,enddate",
            new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            res.put("success", false);
            res.put("message", ResManager.loadKDString("个税期间{0}不存在。", "TaxTaskService_0", "sit-itc-business", periodId));
            return res;
        }
        Set<Long> remaining = new LinkedHashSet<>(unitIds);
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("itc_taxtask");
        HRBaseServiceHelper snapshotHelper = new HRBaseServiceHelper("itc_taxtasksnapshot");
        for (DynamicObject tpl : new HRBaseServiceHelper("itc_taxtasktpl").loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "=", "1")})) {
            Set<Long> units = new LinkedHashSet<>();
            for (DynamicObject row : tpl.getDynamicObjectCollection("taxunitentry")) {
                if (remaining.contains(row.getLong("taxunit.id"))) {
                    units.add(row.getLong("taxunit.id"));
                }
            }
            if (units.isEmpty()) {
                continue;
            }
            DynamicObject task = taskHelper.generateEmptyDynamicObject();
            task.set("number", tpl.getString("number") + "_" + period.getString("number"));
            task.set("name", tpl.getLocaleString("name"));
            task.set("taxtasktype", tpl.getString("taxtasktype"));
            task.set("taskstatus", "1");
            task.set("isneeddeclare", tpl.getBoolean("isneeddeclare"));
            task.set("createorg", tpl.getLong("createorg.id"));
            task.set("taxstartdate", period.getDate("startdate"));
            task.set("taxenddate", period.getDate("enddate"));
            task.set("taxperiod", periodId);
            task.set("currency", tpl.getLong("currency.id"));
            task.set("exratetable", tpl.getLong("exratetable.id"));
            task.set("exratedate", period.getDate("enddate"));
            for (DynamicObject cur : tpl.getDynamicObjectCollection("supportcurrency")) {
                task.getDynamicObjectCollection("supportcurrency").addNew().set("fbasedataid_id", cur.getLong("fbasedataid_id"));
            }
            for (Long unit : units) {
                DynamicObject row = task.getDynamicObjectCollection("taxtaskunitentry").addNew();
                row.set("taxunit", unit);
                row.set("declarestatus", "0");
            }
            taskHelper.saveOne(task);
            DynamicObject snapshot = snapshotHelper.generateEmptyDynamicObject();
            snapshot.set("taxtask", task.getLong("id"));
            SitBaseUtil.initSystemProp4Create(snapshot);
            snapshotHelper.saveOne(snapshot);
            data.put(task.getLong("id"), units);
            remaining.removeAll(units);
        }
        res.put("success", true);
        return res;
    }
}
