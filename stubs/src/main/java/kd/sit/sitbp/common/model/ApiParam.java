// Stand-in for the sibling module's API parameter: a request map (used only as a type argument here).
package kd.sit.sitbp.common.model;

import java.util.HashMap;

public class ApiParam extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
