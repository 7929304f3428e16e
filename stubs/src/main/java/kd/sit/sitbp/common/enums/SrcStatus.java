// Stand-in for the sibling module's raw data source status ("0" = pushed in the current calculation).
package kd.sit.sitbp.common.enums;

public enum SrcStatus {
    PUSHED("1"), RECEIVED("2");

    private final String code;

    SrcStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
