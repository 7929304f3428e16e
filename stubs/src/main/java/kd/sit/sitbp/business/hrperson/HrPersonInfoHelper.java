// Stand-in for the HR person helper: credentials, employment relations, trial periods of hrpi_* rows, base columns.
package kd.sit.sitbp.business.hrperson;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;

public final class HrPersonInfoHelper {
    private HrPersonInfoHelper() {
    }

    /** Employment relations (hrpi_empentrel) of the employees in force on the date. */
    public static List<DynamicObject> getEmpentrelSnaptDetInfoByEmployeeId(Collection<Long> employeeIds, String fields, Date date) {
        return inForce("hrpi_empentrel", "employee", employeeIds, fields, date);
    }

    /** Credentials (hrpi_percre) of the employees. */
    public static List<DynamicObject> getPercreInfoByEmployeeId(List<Long> employeeIds, String fields) {
        return new HRBaseServiceHelper("hrpi_percre").queryOriginalCollection(fields, new QFilter("employee", "in", employeeIds).toArray());
    }

    /** Trial periods (hrpi_trialperiod) of the assignments. */
    public static List<DynamicObject> getTrialPeriodSnaptDetInfoByAssignmentId(List<Long> assignmentIds, String fields) {
        return new HRBaseServiceHelper("hrpi_trialperiod").queryOriginalCollection(fields, new QFilter("assignment", "in", assignmentIds).toArray());
    }

    /** hcsi_sibase column -> base attribute id (sitbs_insurtypeattr): the employee and company pay bases. */
    public static BiMap<String, Long> getSiBaseAttrKeyAndIdBiMap() {
        BiMap<String, Long> map = HashBiMap.create(2);
        map.put(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getKey(), InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId());
        map.put(InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getKey(), InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId());
        return map;
    }

    /** Fills credential (first of the employee), nationality and the job relation version in force on the date. */
    public static void initHrpiPersonInfoDTO(List<HrpiPersonInfoDTO> dtos, Date date) {
        List<Long> employeeIds = dtos.stream().map(HrpiPersonInfoDTO::getEmployeeId).distinct().collect(Collectors.toList());
        List<Long> assignmentIds = dtos.stream().map(HrpiPersonInfoDTO::getAssignmentId).distinct().collect(Collectors.toList());
        Map<Long, DynamicObject> percres = byId(getPercreInfoByEmployeeId(employeeIds, "employee.id,credentialstype.id,number"), "employee.id");
        Map<Long, DynamicObject> employees = byId(new HRBaseServiceHelper("hrpi_employee").queryOriginalCollection("id,nationality.id",
            new QFilter("id", "in", employeeIds).toArray()), "id");
        Map<Long, DynamicObject> jobRels = byId(inForce("hrpi_empjobrel", "assignment", assignmentIds, "id,assignment.id", date), "assignment.id");
        for (HrpiPersonInfoDTO dto : dtos) {
            DynamicObject percre = percres.get(dto.getEmployeeId());
            if (percre != null) {
                dto.setCredentialstypeId(percre.getLong("credentialstype.id"));
                dto.setPercrenum(percre.getString("number"));
            }
            DynamicObject employee = employees.get(dto.getEmployeeId());
            if (employee != null && employee.getLong("nationality.id") != 0L) {
                dto.setCountryId(employee.getLong("nationality.id"));
            }
            DynamicObject jobRel = jobRels.get(dto.getAssignmentId());
            if (jobRel != null) {
                dto.setEmpjobrelvId(jobRel.getLong("id"));
            }
        }
    }

    private static List<DynamicObject> inForce(String entity, String key, Collection<Long> ids, String fields, Date date) {
        QFilter filter = new QFilter(key, "in", ids);
        if (date != null) {
            filter.and(new QFilter("bsed", "<=", date));
            filter.and(new QFilter("bsled", ">=", date));
        }
        return new HRBaseServiceHelper(entity).queryOriginalCollection(fields, filter.toArray());
    }

    /** First row per key. */
    private static Map<Long, DynamicObject> byId(List<DynamicObject> rows, String key) {
        Map<Long, DynamicObject> map = new HashMap<>(rows.size());
        rows.forEach(row -> map.putIfAbsent(row.getLong(key), row));
        return map;
    }
}
