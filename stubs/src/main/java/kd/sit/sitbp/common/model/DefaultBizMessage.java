// Stand-in for the sibling module's plain business message (an error).
package kd.sit.sitbp.common.model;

import kd.sit.sitbp.common.api.BizMessage;

public class DefaultBizMessage implements BizMessage {
    private static final long serialVersionUID = 1L;
    private final int status;
    private final String message;

    public DefaultBizMessage(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public boolean isError() {
        return true;
    }
}
