// Stand-in for the event arguments of the "social task calculation finished" extension point.
package kd.sdk.sit.sitcs.business.extpoint;

import java.util.Map;

public class AfterSocialTaskCalFinishedEventArgs {
    private final Long taskId;
    private final Map<String, Object> extendParams;

    public AfterSocialTaskCalFinishedEventArgs(Long taskId, Map<String, Object> extendParams) {
        this.taskId = taskId;
        this.extendParams = extendParams;
    }
}
