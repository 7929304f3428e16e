/*
 * Computes an item by evaluating its configured formula with SocialCalculator over the shared
 * value map, unless a recovered value is available. Source "R", or any recovered value, skips the
 * formula. Otherwise the formula is interpreted and converted, then rounded by the standard
 * dimension or the InsuredStandard, checked for integer length and cut to at most 10 decimals.
 * Both hooks are empty, so this class never writes its results into the shared value map.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.sdk.sit.hcsi.common.InsuredStandard;
import kd.sdk.sit.sitbp.common.StdInsuranceItemDTO;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailResultDTO;
import kd.sit.sitcs.business.sinsur.cal.expression.SocialCalculator;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * <p>公式计算策略</p>
 */
public class RuleCalStrategy extends BaseCalStrategy {

    /**
     * Recovered values keyed by item id; they are consulted before the formula, and the map must
     * not be null because get is called on it directly.
     */
    private Map<Long, BigDecimal> recoverValueInfo;

    public RuleCalStrategy(Map<Long, BigDecimal> recoverValueInfo, String dataSrc) {
        super(dataSrc);
        this.recoverValueInfo = recoverValueInfo;
    }

    /**
     * Interpreter方式计算社保明细项
     *
     * @param configResult
     * @param detailDTO
     */
    @Override
    public SocialDetailResultDTO insuranceCal(InsuredParamConfigResultDTO configResult, SocialDetailDTO detailDTO) {
        // Built over the shared map, so the formula can use values recorded earlier in the same
        // context.
        SocialCalculator calculator = new SocialCalculator(getItemIdValueMap());
        String calRule = configResult.getCalRule();
        SocialDetailResultDTO detailResult = new SocialDetailResultDTO(getDataSrc());
        BigDecimal recoverValue = recoverValueInfo.get(getInsuranceItemId());
        // For source "R" the recovered value is used even if null, and buildResult then marks the
        // result null. No rounding or length check is applied.
        if ("R".equals(getDataSrc())){
            // 数据来源为R时直接取回填值
            buildResult(detailResult, configResult, recoverValue);
            return detailResult;
        }
        // For other sources a recovered value also takes precedence over the formula, and the
        // result is relabelled "R"; again it is not rounded.
        if(recoverValue != null){
            // 已有回填值时直接取值，并标记数据来源为R
            buildResult(detailResult, configResult, recoverValue);
            detailResult.setDatasrc("R");
            return detailResult;
        }
        if (!calculator.interpret(calRule)) {
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.STANDARD_NOT_ITEM,
                    configResult.getName());
            return null;
        }
        BigDecimal itemValue = calculator.conversion();
        // 增加精度处理
        StdInsuranceItemDTO stdInsuranceItemDTO = getStandardDimensionResult
                (detailDTO);
        // Unlike the fetch "P"/"U" path, a standard-result failure here stops the calculation.
        if (stdInsuranceItemDTO == null) {
            return null;
        }
        itemValue = getValueAfterPrecisionAndRound(itemValue, stdInsuranceItemDTO);
        // The standard check covered the standard value; this one checks the rounded formula
        // result, so an integer part of more than 13 digits fails.
        if (checkItemVal(itemValue)) {
            CalHelper.setCalFail(detailDTO,
                    SocialCalErrorEnum.SINSURITEM_VALUE_TOO_BIG.getI18nParamStringByParams(
                            new Object[]{stdInsuranceItemDTO.getInsuranceItemName()}));
            return null;
        }
        // 最多保留10位小数
        if (itemValue != null && itemValue.scale() > 10) {
            itemValue = itemValue.setScale(10, RoundingMode.DOWN);
        }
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
     * 计算后无处理逻辑
     */
    @Override
    public void afterInsuranceCal() {
    }

    private BigDecimal getValueAfterPrecisionAndRound(BigDecimal itemValue,
                                                      StdInsuranceItemDTO stdInsuranceItemDTO) {
        if (itemValue == null) {
            return itemValue;
        }
        InsuredStandard insuredStandard = getInsuranceItemInfo().get(getInsuranceItemId());
        // 精度以标准维度的精度为主
        if (stdInsuranceItemDTO != null && stdInsuranceItemDTO.getRoundType() != null || insuredStandard == null) {
            if (stdInsuranceItemDTO != null && stdInsuranceItemDTO.getRoundType() != null) {
                itemValue = truncationMethod(itemValue, stdInsuranceItemDTO.getRoundType());
            }
        } else {
            itemValue = itemValue.setScale(insuredStandard.getScale().intValue(),
                    insuredStandard.getDataRound().intValue());
        }
        return itemValue;
    }
}
