// Stand-in for the platform's unchecked business exception.
package kd.bos.exception;

import kd.bos.dataentity.resource.ResManager;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    /** Message is the error code's text with {n} slots filled from args. */
    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(ResManager.loadKDString(errorCode.message, errorCode.code, "", args), cause);
    }
}
