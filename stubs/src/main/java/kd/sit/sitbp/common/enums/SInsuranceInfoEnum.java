// Stand-in for the sibling module's social insurance texts.
package kd.sit.sitbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum SInsuranceInfoEnum {
    COMMON_STOP_SIGN("、");

    private final String text;

    SInsuranceInfoEnum(String text) {
        this.text = text;
    }

    public String getInfo(Object... args) {
        return ResManager.loadKDString(text, "SInsuranceInfoEnum_" + name(), "sit-sitbp-common", args);
    }
}
