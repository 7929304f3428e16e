// Stand-in for the sibling module's calculation operation types (report "optype", task record optype/result).
package kd.sit.sitbp.common.enums;

public enum CalOpTypeEnum {
    CALCULATE("1", "1", "1"), CAL_ROLLBACK("2", "2", "0");

    private final String code;
    private final String opType;
    private final String result;

    CalOpTypeEnum(String code, String opType, String result) {
        this.code = code;
        this.opType = opType;
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public String getOpType() {
        return opType;
    }

    public String getResult() {
        return result;
    }
}
