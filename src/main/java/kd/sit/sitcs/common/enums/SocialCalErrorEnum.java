/*
 * Failure reasons of the social insurance detail calculation. Each constant carries its text and
 * resource id; getI18nParamString returns the localized text with its {n} slots left open (the
 * INSURED_STANDARD_NOT_EXIST caller fills them with MessageFormat), getI18nParamStringByParams
 * fills them with the given values. The texts end up in the detail's errorInfo and the generation
 * report's failreason.
 */
package kd.sit.sitcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保明细计算错误信息
 *
 */
public enum SocialCalErrorEnum {
    SYS_ERROR("系统异常，请联系管理员。", "SocialCalErrorEnum_0"),
    INSURED_STANDARD_NOT_EXIST("参保单位“{0}”在社保期间“{1}”没有可用的社保标准。", "SocialCalErrorEnum_1"),
    SINSURBASE_NOT_EXIST("社保档案没有缴费基数信息。", "SocialCalErrorEnum_2"),
    FILE_INSURED_STANDARD_NOT_EXISTS_ERROR("社保档案的社保标准在当前期间没有生效的版本。", "SocialCalErrorEnum_3"),
    STD_DOES_NOT_CONTAIN_SPECIFIED_INSUR_TYPE("社保标准中不包含档案参保的险种。", "SocialCalErrorEnum_4"),
    CONFIG_NOT_ENABLE("险种“{0}”没有启用的参数配置。", "SocialCalErrorEnum_5"),
    STANDARD_NOT_MATCH_CONFIG("社保标准“{0}”与参数配置“{1}”的险种项目不匹配。", "SocialCalErrorEnum_6"),
    WELFARE_TYPE_NOT_ENABLE("社保档案在期间末没有参保且需要计算的险种。", "SocialCalErrorEnum_7"),
    WELFARE_TYPE_HAS_CAL("{0}在当前参保单位和社保期间已计算。", "SocialCalErrorEnum_8"),
    STANDARD_NOT_ITEM("“{0}”的计算规则引用的险种项目没有值。", "SocialCalErrorEnum_9"),
    SINSURITEM_VALUE_TOO_BIG("险种项目“{0}”的值整数部分超过13位。", "SocialCalErrorEnum_10"),
    INSURED_BASE_ITEM_ERROR("“{0}”没有取到值。", "SocialCalErrorEnum_11");

    private static final String PROJECT_ID = "sit-sitcs-business";

    private final String message;
    private final String resId;

    SocialCalErrorEnum(String message, String resId) {
        this.message = message;
        this.resId = resId;
    }

    public String getI18nParamString() {
        return ResManager.loadKDString(message, resId, PROJECT_ID);
    }

    public String getI18nParamStringByParams(Object... params) {
        return ResManager.loadKDString(message, resId, PROJECT_ID, params);
    }
}
