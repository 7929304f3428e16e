/*
 * Holds what a social insurance calculation run produces: a map from insurance-file business id to
 * the detail row that still has to be calculated, and a list of detail rows that already failed.
 * Services share one instance, adding to the list and replacing the map as they go.
 */
package kd.sit.sitcs.business.sinsur.cal.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;

/**
 * 结果集参数
 *
 */
public class ResultPackage {


    /**
     * key:保险档案bo,value:社保明细行
     */
    private Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap = new NullableConcurrentHashMap<>(16, true);
    /**
     * 要返回的社保明细
     */
    private List<SocialDetailDTO> socialDetailFailList = new ArrayList<>(10);

    public Map<Long, SocialDetailDTO> getInsuredFileSocialDetailCalMap() {
        return insuredFileSocialDetailCalMap;
    }

    /**
     * The replacement map takes the place of the default concurrent map; SocialDetailService
     * passes in a plain HashMap here.
     */
    public void setInsuredFileSocialDetailCalMap(Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap) {
        this.insuredFileSocialDetailCalMap = insuredFileSocialDetailCalMap;
    }

    public List<SocialDetailDTO> getSocialDetailFailList() {
        return socialDetailFailList;
    }

    public void setSocialDetailFailList(List<SocialDetailDTO> socialDetailFailList) {
        this.socialDetailFailList = socialDetailFailList;
    }
}
