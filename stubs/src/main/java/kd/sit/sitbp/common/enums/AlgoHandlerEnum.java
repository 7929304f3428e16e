// Stand-in for the sibling module's enum of data algorithm handlers (see AlgoHandler.genAlgoHandler).
package kd.sit.sitbp.common.enums;

public enum AlgoHandlerEnum {
    /** Splits locally calculated tax data results back onto the raw data they came from. */
    LOCAL_CAL_SPLIT("localCalSplit");

    private final String algoCode;

    AlgoHandlerEnum(String algoCode) {
        this.algoCode = algoCode;
    }

    public String getAlgoCode() {
        return algoCode;
    }
}
