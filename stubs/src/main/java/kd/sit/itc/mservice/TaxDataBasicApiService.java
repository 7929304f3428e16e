// Stand-in for the itc module's remote service TaxDataBasicApiService: tax data basics (itc_taxdatabasic)
// of tax files in a task, on the files' latest versions (highest itc_taxfile id per boid).
package kd.sit.itc.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.common.entity.TaxTaskEntity;

public class TaxDataBasicApiService {
    private static final String[] PERSON_REFS = {"employeevid", "empposorgrel", "employment", "taxcontact", "overseasperson",
        "specialinfo", "bankcard", "investor", "percre"};

    /** New basics of the task's period for the files (by boid); files without a version are skipped. */
    public List<DynamicObject> createNewTaxDataBasic(TaxTaskEntity task, Set<Long> taxFileIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("itc_taxdatabasic");
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject file : latestFiles(taxFileIds).values()) {
            DynamicObject basic = helper.generateEmptyDynamicObject();
            basic.set("status", "C");
            basic.set("yearmonth", task.yearMonth());
            basic.set("calstatus", "0");
            basic.set("caltimes", 0);
            basic.set("srcrefnum", 0);
            basic.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
            basic.set("preparestatus", "0");
            assign(basic, task, file);
            result.add(basic);
        }
        if (!result.isEmpty()) {
            helper.save(result.toArray(new DynamicObject[0]));
        }
        return result;
    }

    /** Puts the basics on the task and on their files' latest versions. */
    public List<DynamicObject> updateAssignTaxDataBasicDys(TaxTaskEntity task, List<DynamicObject> basics) {
        List<Long> boids = new ArrayList<>();
        basics.forEach(b -> boids.add(b.getLong("taxfile.boid")));
        Map<Long, DynamicObject> files = latestFiles(boids);
        for (DynamicObject basic : basics) {
            DynamicObject file = files.get(basic.getLong("taxfile.boid"));
            if (file != null) {
                assign(basic, task, file);
            }
        }
        if (!basics.isEmpty()) {
            new HRBaseServiceHelper("itc_taxdatabasic").save(basics.toArray(new DynamicObject[0]));
        }
        return basics;
    }

    /**
     * Task, file version, unit and org; declare state and person data from the file's latest declared
     * basic (itc_persondeclarerecord), if any.
     */
    private static void assign(DynamicObject basic, TaxTaskEntity task, DynamicObject file) {
        basic.set("taxtask", task.getId());
        basic.set("taxfile", file.getLong("id"));
        for (String ref : new String[]{"taxunit", "org", "employment"}) {
            setRef(basic, ref, file.getLong(ref));
        }
        DynamicObject[] records = new HRBaseServiceHelper("itc_persondeclarerecord").query("id,taxdatabasicid", new QFilter[]{
            new QFilter("taxfile.boid", "=", file.getLong("boid")), new QFilter("declarestatus", "=", "1")}, "modifytime desc");
        DynamicObject declared = records.length == 0 ? null : records[0].getDynamicObject("taxdatabasicid");
        basic.set("declarestatus", declared == null ? "0" : "1");
        if (declared != null) {
            basic.set("changetype", declared.getLong("taxfile.id") == file.getLong("id") ? "0" : "1");
            for (String ref : PERSON_REFS) {
                setRef(basic, ref, declared.getLong(ref));
            }
        }
    }

    private static void setRef(DynamicObject basic, String field, long id) {
        if (id != 0L) {
            basic.set(field, id);
        }
    }

    private static Map<Long, DynamicObject> latestFiles(Collection<Long> boids) {
        Map<Long, DynamicObject> latest = new HashMap<>();
        for (DynamicObject file : new HRBaseServiceHelper("itc_taxfile").query("id,boid,taxunit,org,employment",
            new QFilter[]{new QFilter("boid", "in", boids)})) {
            DynamicObject old = latest.get(file.getLong("boid"));
            if (old == null || old.getLong("id") < file.getLong("id")) {
                latest.put(file.getLong("boid"), file);
            }
        }
        return latest;
    }
}
