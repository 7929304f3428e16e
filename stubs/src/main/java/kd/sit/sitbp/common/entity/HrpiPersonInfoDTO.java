// Stand-in for the HR person data of one insured file version, completed by HrPersonInfoHelper.initHrpiPersonInfoDTO.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

public class HrpiPersonInfoDTO implements Serializable {
    private Long sinsurFileVId;
    private Long sinsurFileBoId;
    private Long employeeId;
    private Long assignmentId;
    private Integer orgrelseq;
    private Long empPosorgrelId;
    private Long adminorgId;
    // filled by HrPersonInfoHelper.initHrpiPersonInfoDTO
    private Long credentialstypeId;
    private String percrenum;
    private Long empjobrelvId;
    private Long countryId;

    public Long getSinsurFileVId() { return sinsurFileVId; }
    public void setSinsurFileVId(Long id) { this.sinsurFileVId = id; }
    public Long getSinsurFileBoId() { return sinsurFileBoId; }
    public void setSinsurFileBoId(Long id) { this.sinsurFileBoId = id; }
    public Long getEmployeeId() { return employeeId; }
    public void setEmployeeId(Long id) { this.employeeId = id; }
    public Long getAssignmentId() { return assignmentId; }
    public void setAssignmentId(Long id) { this.assignmentId = id; }
    public void setOrgrelseq(Integer seq) { this.orgrelseq = seq; }
    public Long getEmpPosorgrelId() { return empPosorgrelId; }
    public void setEmpPosorgrelId(Long id) { this.empPosorgrelId = id; }
    public Long getAdminorgId() { return adminorgId; }
    public void setAdminorgId(Long id) { this.adminorgId = id; }
    public Long getCredentialstypeId() { return credentialstypeId; }
    public void setCredentialstypeId(Long id) { this.credentialstypeId = id; }
    public String getPercrenum() { return percrenum; }
    public void setPercrenum(String s) { this.percrenum = s; }
    public Long getEmpjobrelvId() { return empjobrelvId; }
    public void setEmpjobrelvId(Long id) { this.empjobrelvId = id; }
    public Long getCountryId() { return countryId; }
    public void setCountryId(Long id) { this.countryId = id; }
}
