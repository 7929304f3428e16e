// Stand-in for the cached progress counters of a social task calculation or declaration run.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

public class CalTaskProgressInfoDTO implements Serializable {
    private int total;
    private int success;
    private int fail;
    private int taskNum;
    /** 2 = completed. */
    private int status;

    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    public int getSuccess() { return success; }
    public void setSuccess(int success) { this.success = success; }
    public int getFail() { return fail; }
    public void setFail(int fail) { this.fail = fail; }
    public int getTaskNum() { return taskNum; }
    public void setTaskNum(int taskNum) { this.taskNum = taskNum; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
}
