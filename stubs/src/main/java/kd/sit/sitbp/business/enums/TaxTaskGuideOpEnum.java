// Stand-in for the sibling module's tax task guide operations (task record "optype").
package kd.sit.sitbp.business.enums;

public enum TaxTaskGuideOpEnum {
    REFER_ALL_SRC_DATA("3"), ROLLBACK_REFER_SRC_DATA_BY_PERSON("4"), FEEDBACK("5");

    private final String code;

    TaxTaskGuideOpEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** True for the "done" result code "1". */
    public static boolean isYes(String code) {
        return "1".equals(code);
    }
}
