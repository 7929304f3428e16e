// Stand-in for the sibling module's insurance type attributes (ids of hcsi insurance type attribute rows).
package kd.sit.sitbp.common.enums;

public enum InsurTypeAttrEnum {
    PAY_BASE_OF_EMPLOYEE(1L, "paybaseofemployee"), PAY_BASE_OF_COMPANY(2L, "paybaseofcompany"),
    PAY_BASE_TOP_OF_EMPLOYEE(3L, "paybasetopofemployee"), PAY_BASE_BOTTOM_OF_EMPLOYEE(4L, "paybasebottomofemployee"),
    PAY_BASE_TOP_OF_COMPANY(5L, "paybasetopofcompany"), PAY_BASE_BOTTOM_OF_COMPANY(6L, "paybasebottomofcompany");

    private final Long id;
    private final String key;

    InsurTypeAttrEnum(Long id, String key) {
        this.id = id;
        this.key = key;
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
