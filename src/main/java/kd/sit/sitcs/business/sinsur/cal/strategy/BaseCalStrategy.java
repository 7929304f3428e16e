/*
 * Holds the per-item state that a concrete calculation strategy works on, plus the shared helpers
 * for building and checking results. Before each calculation a context sets the item id, the
 * property id and two shared maps on the strategy; subclasses then read them in insuranceCal and
 * in the before and after hooks. Standard-dimension results are looked up by the current item id,
 * and getStandardDimensionResult turns a missing, null-valued or oversized entry into a recorded
 * failure and a null return. buildResult stores the final value in the number or amount slot
 * according to the configured data type.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sdk.sit.sitbp.common.StdInsuranceItemDTO;
import kd.sit.sitbp.common.constants.SocialDetailCalConstants;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailResultDTO;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.TruncationEnum;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * <p>计算策略类</p>
 */
public abstract class BaseCalStrategy implements ICalStrategy, SocialDetailCalConstants {

    /**
     * Item being calculated. It is set by the context before every insuranceCal call and is the
     * key for all standard-map lookups, so it must be set before getStandardDimensionResult is
     * used.
     */
    private Long insuranceItemId;

    /**
     * Property of the current item. FetchCalStrategy compares it with the pay-base property ids to
     * choose clamping, and records it in the item-property map.
     */
    private Long insuranceProId;

    //社保明细额度缓存
    private Map<Long, BigDecimal> itemIdValueMap;

    /**
     * Item id to property id, shared by every strategy in one context. Because it is a BiMap, one
     * property id can belong to only one item, so its inverse answers which item carries a given
     * bound property.
     */
    private BiMap<Long, Long> itemIdProBiMap;

    /**
     * Standard-dimension results keyed by item id; the setter never leaves this null.
     */
    private Map<Long, StdInsuranceItemDTO> insuranceItemDTOInStd;

    private String dataSrc;

    private static final Log log = LogFactory.getLog(BaseCalStrategy.class);

    /**
     * key:社保明细项Id
     */
    private Map<Long, InsuredStandard> insuranceItemInfo = new NullableConcurrentHashMap<>(16, true);

    /**
     * 计算前处理
     */
    abstract public void beforeInsuranceCal();

    /**
     * 计算后处理
     */
    abstract public void afterInsuranceCal();

    /**
     * The data source code is read by subclasses, which compare it with "P", "U" and "R" to pick a
     * calculation path.
     */
    BaseCalStrategy(String dataSrc) {
        this.dataSrc = dataSrc;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public Long getInsuranceProId() {
        return insuranceProId;
    }

    public void setInsuranceProId(Long insuranceProId) {
        this.insuranceProId = insuranceProId;
    }

    public Map<Long, BigDecimal> getItemIdValueMap() {
        return itemIdValueMap;
    }

    public void setItemIdValueMap(Map<Long, BigDecimal> itemIdValueMap) {
        this.itemIdValueMap = itemIdValueMap;
    }

    public BiMap<Long, Long> getItemIdProBiMap() {
        return itemIdProBiMap;
    }

    public void setItemIdProBiMap(BiMap<Long, Long> itemIdProBiMap) {
        this.itemIdProBiMap = itemIdProBiMap;
    }

    public Map<Long, StdInsuranceItemDTO> getInsuranceItemDTOInStd() {
        return insuranceItemDTOInStd;
    }

    /**
     * A null argument becomes an empty map so lookups never throw; a missing item then shows up as
     * a SYS_ERROR failure in getStandardDimensionResult.
     */
    public void setInsuranceItemDTOInStd(Map<Long, StdInsuranceItemDTO> insuranceItemDTOInStd) {
        this.insuranceItemDTOInStd = insuranceItemDTOInStd;
        if (this.insuranceItemDTOInStd == null) {
            this.insuranceItemDTOInStd = new HashMap<>(0);
        }
    }

    public Map<Long, InsuredStandard> getInsuranceItemInfo() {
        return insuranceItemInfo;
    }

    /**
     * Merges into the existing map rather than replacing it, so entries build up across calls and
     * a later entry overwrites an earlier one with the same item id; null is ignored.
     */
    public void setInsuranceItemInfo(Map<Long, InsuredStandard> insuranceItemInfo) {
        if (insuranceItemInfo != null) {
            this.insuranceItemInfo.putAll(insuranceItemInfo);
        }
    }

    /**
     * 组织计算结果
     *
     * @param detailResult
     * @param configResult
     * @param itemValue
     */
    void buildResult(SocialDetailResultDTO detailResult, InsuredParamConfigResultDTO configResult, BigDecimal itemValue) {

        // The item id is written before the type switch, so it is present even when the data type
        // stores no value.
        detailResult.setInsuranceItemId(insuranceItemId);
        Long dataTypeId = configResult.getDataTypeId();
        SitDataTypeEnum typeEnum = SitDataTypeEnum.getEnumById(dataTypeId);
        switch (typeEnum) {
            case NUMBER:
                detailResult.setStoragetype("number");
                detailResult.setNumvalue(itemValue);
                break;
            case AMOUNT:
                detailResult.setStoragetype("amount");
                detailResult.setAmountvalue(itemValue);
                break;
            default:
                /*
                 * 当前只支持 自定义数字型和金额型
                 * 其他类型不保存值
                 */
                break;
        }
        // Null is flagged for every data type, so a null value with an unsupported type is still
        // marked as null.
        if (itemValue == null) {
            detailResult.setIsnull(Boolean.TRUE);
        }
    }

    /**
     * 小数位精度处理
     *
     * @param value
     * @param truncationCode
     * @return
     */
    BigDecimal truncationMethod(BigDecimal value, String truncationCode) {
        return TruncationEnum.getBigDecimalValue(value, truncationCode);
    }

    /**
     * 获取标准维度社保明细项结果
     *
     * @param detailDTO
     * @return
     */
    StdInsuranceItemDTO getStandardDimensionResult(SocialDetailDTO detailDTO) {
        Map<Long, StdInsuranceItemDTO> insuranceItemDTOInStd = getInsuranceItemDTOInStd();
        StdInsuranceItemDTO stdInsuranceItemDTO = insuranceItemDTOInStd.get(insuranceItemId);
        // Three failure cases, each recorded on detailDTO: no entry gives SYS_ERROR, a null value
        // gives the entry's own message, and a non-round-type value whose integer part is too long
        // gives SINSURITEM_VALUE_TOO_BIG. On failure null is returned so the caller can stop.
        if (stdInsuranceItemDTO == null) {
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR.getI18nParamString());
        } else if (stdInsuranceItemDTO.valueIsNull()) {
            CalHelper.setCalFail(detailDTO, stdInsuranceItemDTO.getErrMsg());
            stdInsuranceItemDTO = null;
        } else if (!stdInsuranceItemDTO.valueTypeIsRoundType()) {
            //不是取整进位类型，要判断字符长度
            if (checkItemVal(stdInsuranceItemDTO.getItemValue())) {
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SINSURITEM_VALUE_TOO_BIG.getI18nParamStringByParams(new Object[]{stdInsuranceItemDTO.getInsuranceItemName()}));
                stdInsuranceItemDTO = null;
            }
        }
        return stdInsuranceItemDTO;
    }

    protected boolean checkItemVal(BigDecimal itemValue) {
        if (itemValue != null) {
            // Drops the fraction toward zero and counts characters, so more than 13 integer digits
            // fails. For example 12345678901234.5 becomes "12345678901234", 14 characters, so
            // true. A minus sign counts too: -1234567890123 is also 14 characters. With scale 0
            // the string has no exponent form.
            String valueStr = String.valueOf(itemValue.setScale(0, BigDecimal.ROUND_DOWN));
            return valueStr.length() > 13;
        }
        return false;
    }

    public String getDataSrc() {
        return dataSrc;
    }

    public void setDataSrc(String dataSrc) {
        this.dataSrc = dataSrc;
    }
}
