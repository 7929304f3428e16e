/*
 * Three steps a calculation service runs in order: prepare data, process it, then return detail
 * rows.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import java.util.List;

import kd.sit.sitbp.common.entity.social.SocialDetailDTO;

/**
 * 高级计算接口，包括数据准备，处理和数据最终返回
 *
 */
public interface ICalService  {

    /**
     * 数据准备
     */
    void prepareData();

    void dealData();

    List<SocialDetailDTO> returnData();




}
