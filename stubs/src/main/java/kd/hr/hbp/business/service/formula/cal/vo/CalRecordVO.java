// Stand-in for the HR platform's per-person calculation outcome (success, error text, first exception).
package kd.hr.hbp.business.service.formula.cal.vo;

import java.io.Serializable;

public class CalRecordVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private final boolean success;
    private final String errorMsg;
    private final Exception exception;

    public CalRecordVO(boolean success, String errorMsg, Exception exception) {
        this.success = success;
        this.errorMsg = errorMsg;
        this.exception = exception;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Exception getException() {
        return exception;
    }
}
