// Stand-in for the HR base platform's history-model data status codes.
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {
    EFFECTING("1"), TO_BE_EFFECT("0");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
