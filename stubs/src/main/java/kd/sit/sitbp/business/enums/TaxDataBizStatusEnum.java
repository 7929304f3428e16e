// Stand-in for the sibling module's business status of tax (raw) data, in rank order ("bizstatus").
package kd.sit.sitbp.business.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public enum TaxDataBizStatusEnum {
    NEW("1"), REFER("2"), LOCK("3"), TO_DEL("4"), DO_DEL("5"), BACK("6");

    private final String code;

    TaxDataBizStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    static TaxDataBizStatusEnum of(String code) {
        for (TaxDataBizStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /** True when the given status ranks below this one (an empty or unknown status ranks lowest). */
    public boolean isGreaterThan(String bizStatusCode) {
        TaxDataBizStatusEnum other = of(bizStatusCode);
        return other == null || ordinal() > other.ordinal();
    }

    /**
     * Cancel path: the tax data takes the highest status among its remaining effective raw data,
     * or BACK when none is left.
     */
    public static void rollbackStatusFromRawData(DynamicObject taxData, List<DynamicObject> rawDataList) {
        TaxDataBizStatusEnum status = null;
        if (rawDataList != null) {
            for (DynamicObject raw : rawDataList) {
                TaxDataBizStatusEnum s = of(raw.getString("bizstatus"));
                if (s != null && (status == null || s.ordinal() > status.ordinal())) {
                    status = s;
                }
            }
        }
        taxData.set("bizstatus", (status == null ? BACK : status).code);
    }
}
