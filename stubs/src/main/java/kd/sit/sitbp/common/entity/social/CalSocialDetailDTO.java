// Stand-in for the social calculation batch entry of one insured file (file boid -> its version in the batch).
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class CalSocialDetailDTO implements Serializable {
    private Long insuredFileVersionId;

    public Long getInsuredFileVersionId() { return insuredFileVersionId; }
    public void setInsuredFileVersionId(Long id) { this.insuredFileVersionId = id; }
}
