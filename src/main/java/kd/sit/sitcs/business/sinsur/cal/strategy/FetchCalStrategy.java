/*
 * Produces an item value by fetching it rather than evaluating a formula, then clamps employee or
 * company pay-base items to bound values recorded earlier. For data sources "P" and "U" the value
 * is parsed from the item-value string map and rounded; for any other source it comes from the
 * standard-dimension result. After success, afterInsuranceCal writes the value and property id
 * into the shared maps, so later items can read them. The itemValue field carries the result from
 * insuranceCal to afterInsuranceCal, so the two must run in that order on the same instance.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import com.google.common.collect.BiMap;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sdk.sit.sitbp.common.StdInsuranceItemDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailResultDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * <p>取值计算策略</p>
 */
public class FetchCalStrategy extends BaseCalStrategy{

    /**
     * Item id to raw string value. It is read only for "P" and "U", but a null map fails the
     * calculation for every source.
     */
    private Map<Long, String> insuranceItemValueMap;

    /**
     * Instance field rather than a local variable, so afterInsuranceCal can record the last
     * computed value.
     */
    private BigDecimal itemValue;

    private static final Log log = LogFactory.getLog(FetchCalStrategy.class);

    public FetchCalStrategy(Map<Long, String> insuranceItemValueMap, String dataSrc) {
        super(dataSrc);
        this.insuranceItemValueMap = insuranceItemValueMap;
    }

    @Override
    public SocialDetailResultDTO insuranceCal(InsuredParamConfigResultDTO configResult, SocialDetailDTO detailDTO) {
        Long insuranceItemId = getInsuranceItemId();
        SocialDetailResultDTO detailResult = new SocialDetailResultDTO(getDataSrc());
        if (insuranceItemValueMap == null) {
            // 收集为sys类型的异常
            log.error("SocialCalErrorEnum.SYS_ERROR in FetchCalStrategy.insuranceCal");
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR.getI18nParamString());
            return null;
        }

        //根据规则进行取值计算
        //P:基数维护，U:特殊人员基数维护
        if (!"P".equals(getDataSrc()) && !"U".equals(getDataSrc())) {
            // 非基数类型取标准
            StdInsuranceItemDTO stdInsuranceItemDTO = getStandardDimensionResult
                    (detailDTO);
            // getStandardDimensionResult has already recorded why it failed.
            if (stdInsuranceItemDTO == null) {
                return null;
            }
            itemValue = stdInsuranceItemDTO.getItemValue();
            if (itemValue == null) {
                // A null standard value is reported as a base item error that names the
                // configuration item.
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.INSURED_BASE_ITEM_ERROR,
                        configResult.getName());
                return null;
            }
        } else {
            //insurance item to bigDecimal
            String itemValueString = insuranceItemValueMap.get(insuranceItemId);
            // An empty string is a recorded failure; a non-empty string that is not a number makes
            // the BigDecimal constructor throw NumberFormatException.
            if (SITStringUtils.isEmpty(itemValueString)) {
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.INSURED_BASE_ITEM_ERROR,
                        configResult.getName());
                return null;
            }
            itemValue = new BigDecimal(itemValueString);
            // 增加精度处理
            StdInsuranceItemDTO stdInsuranceItemDTO = getStandardDimensionResult
                    (detailDTO);
            // Here the standard result is used only for its round type. If it is missing or
            // invalid, getStandardDimensionResult still records a failure on detailDTO, but this
            // path carries on and returns a result.
            InsuredStandard insuredStandard = getInsuranceItemInfo().get(insuranceItemId);
            // The standard round type takes precedence. Otherwise the InsuredStandard scale and
            // legacy BigDecimal rounding-mode int apply: for example scale 2 with mode 4
            // (ROUND_HALF_UP) turns 1234.565 into 1234.57. With neither, the value is kept as
            // parsed.
            if (stdInsuranceItemDTO != null && stdInsuranceItemDTO.getRoundType() != null) {
                itemValue = truncationMethod(itemValue,stdInsuranceItemDTO.getRoundType());
            } else if (itemValue != null && insuredStandard != null) {
                itemValue = itemValue.setScale(insuredStandard.getScale().intValue(), insuredStandard.getDataRound().intValue());
            }
        }

        // 根据保险属性限制基数上下限
        itemValue = getSocialBaseValue(insuranceItemId, itemValue);
        // pack result
        buildResult(detailResult, configResult, itemValue);
        return detailResult;
    }

    /**
     * 计算前无处理逻辑
     */
    @Override
    public void beforeInsuranceCal() {

    }

    /**
     * 基数项处理
     */
    @Override
    public void afterInsuranceCal() {
        // Records the final, clamped value so later formulas and bound lookups see it.
        getItemIdValueMap().put(getInsuranceItemId(), itemValue);
        // forcePut removes any other item already mapped to the same property, so an inverse
        // lookup finds only the most recently calculated item with that property.
        getItemIdProBiMap().forcePut(getInsuranceItemId(), getInsuranceProId());
    }

    /**
     * 获取社保基数
     * if:员工缴纳基数，若员工缴纳基数大于员工缴纳基数上限，取值为员工缴纳基数上限；小于员工取值下限，取值为员工取值下限
     * if:单位缴纳基数，若单位缴纳基数大于单位缴纳基数上限，取值为单位缴纳基数上限；小于单位缴纳基数下限，取值为单位缴纳基数下限
     * 否则，取值为当前配置项的取值
     *
     * @param itemId
     * @param itemBaseValue
     * @return
     */
    private BigDecimal getSocialBaseValue(Long itemId, BigDecimal itemBaseValue) {

        Long itemPorId = getInsuranceProId();

        // Employee base items use the employee bounds and company base items use the company
        // bounds; every other property is returned unchanged.
        if (InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId().equals(itemPorId)) {
            return getPayBaseBigDecimal(InsurTypeAttrEnum.PAY_BASE_TOP_OF_EMPLOYEE.getId(), InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_EMPLOYEE.getId(), itemBaseValue);
        } else if (InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId().equals(itemPorId)) {
            return getPayBaseBigDecimal(InsurTypeAttrEnum.PAY_BASE_TOP_OF_COMPANY.getId(), InsurTypeAttrEnum.PAY_BASE_BOTTOM_OF_COMPANY.getId(), itemBaseValue);
        } else {
            return itemBaseValue;
        }
    }

    private BigDecimal getPayBaseBigDecimal(Long upPayBasePropId, Long downPayBasePropId, BigDecimal itemBaseValue) {
        BiMap<Long, Long> itemProIdBiMap = getItemIdProBiMap().inverse();
        if (itemBaseValue == null) {
            return null;
        }
        // If no recorded item carries the bound property, id 0 is looked up, and unless the value
        // map has that key the defaults apply: Integer.MAX_VALUE for the upper bound and zero for
        // the lower.
        Long itemUpperBaseId = itemProIdBiMap.getOrDefault(upPayBasePropId, 0L);
        BigDecimal upperBaseValue = getItemIdValueMap().getOrDefault(itemUpperBaseId,
                new BigDecimal(Integer.MAX_VALUE));

        Long itemLowerBaseId = itemProIdBiMap.getOrDefault(downPayBasePropId, 0L);
        BigDecimal lowerBaseValue = getItemIdValueMap().getOrDefault(itemLowerBaseId,
                BigDecimal.ZERO);

        // Upper is tested first. With bounds 5000 and 25000, a base of 30000 returns 25000, 3000
        // returns 5000 and 12000 stays 12000.
        if (itemBaseValue.compareTo(upperBaseValue) > 0) {
            return upperBaseValue;
        } else if (itemBaseValue.compareTo(lowerBaseValue) < 0) {
            return lowerBaseValue;
        } else {
            return itemBaseValue;
        }
    }
}
