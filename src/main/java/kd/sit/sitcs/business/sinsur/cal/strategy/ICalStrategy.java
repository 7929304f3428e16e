package kd.sit.sitcs.business.sinsur.cal.strategy;

import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailResultDTO;

/**
 * <p>保险计算接口</p>
 */
public interface ICalStrategy {
    /**
     * 计算保险项
     * @param configResult
     * @param detailDTO
     * @return
     */
    public SocialDetailResultDTO insuranceCal(InsuredParamConfigResultDTO configResult, SocialDetailDTO detailDTO);
}
