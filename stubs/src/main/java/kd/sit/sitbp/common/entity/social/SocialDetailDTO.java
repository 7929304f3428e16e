// Stand-in for the social-insurance detail of one insured file in one period (becomes an hcsi_calperson bill).
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.entity.HrpiPersonInfoDTO;

public class SocialDetailDTO implements Serializable {
    private Long id;
    private Long sinsurfileId;
    private Long sinsurfilevId;
    private Long employeeId;
    private Long sinsurperiodId;
    private Long welfarepayerId;
    private Long sinsurstdvId;
    private Long credentialstypeId;
    private String percrenum;
    private Long empjobrelvId;
    private Long empposorgrelId;
    private Long adminorgId;
    private Date periodDate;
    private Long orgId;
    private Long countryId;
    private Long empgroupId;
    private String sinsurstatus;
    private Long sinsurtaskId;
    /** "1" failed, "2" calculated. */
    private String calstatus;
    /** "0" not pushed. */
    private String pushstatus;
    private String filenumber;
    private String name;
    private String empnumber;
    private String errorInfo;
    private List<SocialDetailResultDTO> resultList;

    /**
     * Builds the detail from a file version row (id, boid, number, employee.*, org.id, empgroup.id, welfarepayer.id,
     * sinsurstatus), the period and the person data; fails it ("1") when the period or the person data is missing.
     */
    public static SocialDetailDTO newInstance(DynamicObject insuredFile, Long taskId, DynamicObject insuredPeriod,
            Long insuredStandardVid, HrpiPersonInfoDTO personInfo) {
        SocialDetailDTO dto = new SocialDetailDTO();
        dto.sinsurfileId = insuredFile.getLong("boid");
        dto.sinsurfilevId = insuredFile.getLong("id");
        dto.filenumber = insuredFile.getString("number");
        dto.employeeId = insuredFile.getLong("employee.id");
        dto.name = insuredFile.getString("employee.name");
        dto.empnumber = insuredFile.getString("employee.empnumber");
        dto.orgId = insuredFile.getLong("org.id");
        dto.empgroupId = insuredFile.getLong("empgroup.id");
        dto.welfarepayerId = insuredFile.getLong("welfarepayer.id");
        dto.sinsurstatus = insuredFile.getString("sinsurstatus");
        dto.sinsurtaskId = taskId;
        dto.sinsurstdvId = insuredStandardVid;
        dto.calstatus = "2";
        dto.pushstatus = "0";
        if (insuredPeriod == null) {
            dto.fail(ResManager.loadKDString("社保期间不存在。", "SocialDetailDTO_0", "sit-sitbp-common"));
        } else {
            dto.sinsurperiodId = insuredPeriod.getLong("id");
            dto.periodDate = insuredPeriod.getDate("startdate");
        }
        if (personInfo == null) {
            dto.fail(ResManager.loadKDString("未找到档案人员的任职信息。", "SocialDetailDTO_1", "sit-sitbp-common"));
        } else {
            dto.empposorgrelId = personInfo.getEmpPosorgrelId();
            dto.adminorgId = personInfo.getAdminorgId();
            dto.credentialstypeId = personInfo.getCredentialstypeId();
            dto.percrenum = personInfo.getPercrenum();
            dto.empjobrelvId = personInfo.getEmpjobrelvId();
            dto.countryId = personInfo.getCountryId();
        }
        return dto;
    }

    private void fail(String msg) {
        calstatus = "1";
        errorInfo = errorInfo == null ? msg : errorInfo + msg;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getSinsurfileId() { return sinsurfileId; }
    public Long getSinsurfilevId() { return sinsurfilevId; }
    public Long getEmployeeId() { return employeeId; }
    public Long getSinsurperiodId() { return sinsurperiodId; }
    public Long getWelfarepayerId() { return welfarepayerId; }
    public Long getSinsurstdvId() { return sinsurstdvId; }
    public Long getCredentialstypeId() { return credentialstypeId; }
    public String getPercrenum() { return percrenum; }
    public Long getEmpjobrelvId() { return empjobrelvId; }
    public Long getEmpposorgrelId() { return empposorgrelId; }
    public Long getAdminorgId() { return adminorgId; }
    public Date getPeriodDate() { return periodDate; }
    public Long getOrgId() { return orgId; }
    public Long getCountryId() { return countryId; }
    public Long getEmpgroupId() { return empgroupId; }
    public String getSinsurstatus() { return sinsurstatus; }
    public Long getSinsurtaskId() { return sinsurtaskId; }
    public String getCalstatus() { return calstatus; }
    public void setCalstatus(String s) { this.calstatus = s; }
    public String getPushstatus() { return pushstatus; }
    public String getFilenumber() { return filenumber; }
    public String getName() { return name; }
    public String getEmpnumber() { return empnumber; }
    public String getErrorInfo() { return errorInfo; }
    public void setErrorInfo(String s) { this.errorInfo = s; }
    public List<SocialDetailResultDTO> getResultList() { return resultList; }
    public void setResultList(List<SocialDetailResultDTO> l) { this.resultList = l; }
}
