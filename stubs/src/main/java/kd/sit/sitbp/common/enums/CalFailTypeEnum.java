// Stand-in for the sibling module's calculation failure types; status codes go to records' "failtype".
package kd.sit.sitbp.common.enums;

import kd.sit.sitbp.common.api.BizMessage;

public enum CalFailTypeEnum {
    ERROR(1), PARAM_NOT_COMPLETE(2), ITEM_NOT_MAPPING_SALARY(3), ITEM_NOT_MATCH_CATEGORY(4), ITEM_NOT_EXIST(5),
    TAX_UNIT_NOT_EXISTS(6), TAX_UNIT_IN_TASK_DECLARED(7), TAX_TASK_NOT_EXISTS(8), TAX_TASK_END(9),
    TAX_TASK_STATUS_ERROR(10), TAX_TASK_ADD_CAT_FAIL(11), TAX_FILE_NOT_EXIST(12), CURRENCY_NOT_SUPPORT(13),
    EXCHANGE_NOT_EXISTS(14), CAL_RULE_FAIL(15), CAL_FORMULA_FAIL(16), MUTEX_LOCK_FAIL(17), RAW_DATA_LOCK(18),
    RAW_DATA_SEQ_ERROR(19), RE_DELETE(20), DATA_NOT_FOUND(21), DATA_REPORTED(22), FILE_QUIT_TAX(23),
    FILE_NOT_LATEST_DECLARED(24), PERSON_NOT_SUBMIT(25), PREPARE_DATA_NOT_READY_FAIL(26),
    CAT_TAXPAYER_NOT_MATCH(27), ACCUMULATOR_ORDER_FAIL(28),
    /** Warnings: the data is still calculated, the message is reported with it. */
    FILE_NOT_DECLARE(51, false), PREPARE_DATA_NOT_READY_WARN(52, false);

    private final int status;
    private final boolean error;

    CalFailTypeEnum(int status) {
        this(status, true);
    }

    CalFailTypeEnum(int status, boolean error) {
        this.status = status;
        this.error = error;
    }

    public String getCode() {
        return String.valueOf(status);
    }

    public FailInstance of(String message) {
        return new FailInstance(this, message);
    }

    /** A failure type with its message. */
    public static class FailInstance implements BizMessage {
        private static final long serialVersionUID = 1L;
        private final CalFailTypeEnum type;
        private final String message;

        public FailInstance(CalFailTypeEnum type, String message) {
            this.type = type;
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public int getStatus() {
            return type.status;
        }

        @Override
        public boolean isError() {
            return type.error;
        }
    }
}
