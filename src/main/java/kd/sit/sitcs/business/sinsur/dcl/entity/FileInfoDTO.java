/*
 * Mutable data holder for one insured file. It pairs current-version data (version id, number,
 * status, employee, insured area) with the last version's id and status. It also carries the BO
 * id, company, assignment, name, employee number and a standard BO id. The fields are read and
 * written only through plain getters and setters, with one exception: getStandardBoId turns an
 * unset value into 0L. Nothing here checks that the current and last fields belong to the same BO
 * id; callers fill them together.
 */
package kd.sit.sitcs.business.sinsur.dcl.entity;

public class FileInfoDTO {
    private Long currCompanyId;
    private Long lastFileVId;
    private String lastFileStatus;
    private Long boId;
    private Long currFileVId;
    private String currFileVNumber;
    private String currFileStatus;
    private Long currEmployeeId;
    private Long assignmentId;
    private Long currInsuredAreaId;
    private String name;
    private Long standardBoId;
    private String empnumber;

    public String getEmpnumber() {
        return empnumber;
    }

    public void setEmpnumber(String empnumber) {
        this.empnumber = empnumber;
    }

    public Long getCurrFileVId() {
        return currFileVId;
    }

    public void setCurrFileVId(Long currFileVId) {
        this.currFileVId = currFileVId;
    }

    public String getCurrFileVNumber() {
        return currFileVNumber;
    }

    public void setCurrFileVNumber(String currFileVNumber) {
        this.currFileVNumber = currFileVNumber;
    }

    public String getCurrFileStatus() {
        return currFileStatus;
    }

    public void setCurrFileStatus(String currFileStatus) {
        this.currFileStatus = currFileStatus;
    }

    public Long getCurrEmployeeId() {
        return currEmployeeId;
    }

    public void setCurrEmployeeId(Long currEmployeeId) {
        this.currEmployeeId = currEmployeeId;
    }

    public Long getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(Long assignmentId) {
        this.assignmentId = assignmentId;
    }

    public Long getLastFileVId() {
        return lastFileVId;
    }

    public void setLastFileVId(Long lastFileVId) {
        this.lastFileVId = lastFileVId;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Long getCurrInsuredAreaId() {
        return currInsuredAreaId;
    }

    public void setCurrInsuredAreaId(Long currInsuredAreaId) {
        this.currInsuredAreaId = currInsuredAreaId;
    }

    public void setLastFileStatus(String lastFileStatus) {
        this.lastFileStatus = lastFileStatus;
    }

    public String getLastFileStatus() {
        return lastFileStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns 0L instead of null when the value was never set, so callers can unbox or compare it
     * without a null check; a value of 0L therefore also means "not set".
     */
    public Long getStandardBoId() {
        if (standardBoId == null) {
            return 0L;
        }
        return standardBoId;
    }

    public void setStandardBoId(Long standardBoId) {
        this.standardBoId = standardBoId;
    }

    public Long getCurrCompanyId() {
        return currCompanyId;
    }

    public void setCurrCompanyId(Long currCompanyId) {
        this.currCompanyId = currCompanyId;
    }
}
