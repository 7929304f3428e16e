// Stand-in for the sibling module's yes/no code enum ("1" / "0").
package kd.sit.sitbp.common.enums;

public enum YesOrNoEnum {
    YES("1"), NO("0");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** True only for the YES code; null-safe. */
    public static boolean isYes(String code) {
        return YES.code.equals(code);
    }
}
