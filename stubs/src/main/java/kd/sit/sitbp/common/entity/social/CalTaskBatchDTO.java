// Stand-in for one cached batch of a social-insurance task calculation (Base64-serialized in the app cache).
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;
import java.util.Map;

public class CalTaskBatchDTO implements Serializable {
    private String calType;
    private Map<Long, CalSocialDetailDTO> insuredFileBoIdDetailMap;
    private Long insuredPeriodId;
    private Long reportId;
    private Long socialTaskId;

    public String getCalType() { return calType; }
    public void setCalType(String calType) { this.calType = calType; }
    public Map<Long, CalSocialDetailDTO> getInsuredFileBoIdDetailMap() { return insuredFileBoIdDetailMap; }
    public void setInsuredFileBoIdDetailMap(Map<Long, CalSocialDetailDTO> m) { this.insuredFileBoIdDetailMap = m; }
    public Long getInsuredPeriodId() { return insuredPeriodId; }
    public void setInsuredPeriodId(Long id) { this.insuredPeriodId = id; }
    public Long getReportId() { return reportId; }
    public void setReportId(Long id) { this.reportId = id; }
    public Long getSocialTaskId() { return socialTaskId; }
    public void setSocialTaskId(Long id) { this.socialTaskId = id; }

    @Override
    public String toString() {
        return "CalTaskBatchDTO{calType=" + calType + ", insuredPeriodId=" + insuredPeriodId + ", reportId=" + reportId
            + ", socialTaskId=" + socialTaskId + ", files=" + (insuredFileBoIdDetailMap == null ? 0 : insuredFileBoIdDetailMap.size()) + "}";
    }
}
