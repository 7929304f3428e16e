// Stand-in for the sibling module's business message: text, status code and error/warning flag.
package kd.sit.sitbp.common.api;

import java.io.Serializable;

public interface BizMessage extends Serializable {
    String getMessage();

    int getStatus();

    /** False for a warning (the data still counts as successful). */
    boolean isError();
}
