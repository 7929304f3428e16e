// Stand-in for the sibling module's tax task types (taxtask.taxtasktype; supplier extension key suffix).
package kd.sit.sitbp.common.enums;

public enum TaxTaskTypeEnum {
    TAX_IMPORT("2");

    private final String code;

    TaxTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
