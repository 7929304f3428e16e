// Stand-in for the sibling module's preset rollback operation records (ids written to *oprecord fields).
package kd.sit.sitbp.common.cal.enums;

public enum TaxDataOpEnum {
    REFER_ROLLBACK(1L), FEEDBACK_ROLLBACK(2L), EXPORT_ROLLBACK(3L), LOCK_ROLLBACK(4L), IMPORT_ROLLBACK(5L),
    REPORT_ROLLBACK(6L), END_ROLLBACK(7L), CONFIRM_ROLLBACK(8L);

    private final Long id;

    TaxDataOpEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
