// Stand-in for the sibling module's data types (ids of sitbs data type rows).
package kd.sit.sitbp.common.enums;

public enum SitDataTypeEnum {
    TEXT(1L), NUMBER(2L), AMOUNT(3L), DATE(4L);

    private final long id;

    SitDataTypeEnum(long id) {
        this.id = id;
    }

    /** The type of the id; unknown ids are TEXT. */
    public static SitDataTypeEnum getEnumById(Long id) {
        for (SitDataTypeEnum e : values()) {
            if (id != null && e.id == id) {
                return e;
            }
        }
        return TEXT;
    }

    public static boolean isDecimal(Long id) {
        SitDataTypeEnum e = getEnumById(id);
        return e == NUMBER || e == AMOUNT;
    }
}
