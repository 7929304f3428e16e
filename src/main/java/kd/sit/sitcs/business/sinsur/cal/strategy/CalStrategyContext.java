/*
 * Runs a series of strategies for one social detail and collects their results. One value map and
 * one item-property BiMap are created per context and handed by reference to every strategy, so
 * values recorded by one item are visible to items calculated after it. For each configuration
 * item, operate injects that shared state and the item ids, then calls beforeInsuranceCal,
 * insuranceCal and afterInsuranceCal in that order. Successful results get the currency id and are
 * added to a list; any failure empties the list.
 */
package kd.sit.sitcs.business.sinsur.cal.strategy;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitbp.common.entity.social.SocialDetailResultDTO;

/**
 * <p>计算策略对象</p>
 */
public class CalStrategyContext{

    private static final Log log = LogFactory.getLog(CalStrategyContext.class);

    private Long insuranceId;

    private Long currencyId;

    /**
     * 社保明细计算过程中所有配置项
     */
    private SocialDetailDTO detailDTO;

    private List<SocialDetailResultDTO> itemIdResultList;


    private Map<Long, BigDecimal> itemIdValueMap;

    private BiMap<Long, Long> itemIdProBiMap;

    public CalStrategyContext(Long insuranceId, Long currencyId, SocialDetailDTO detailDTO) {
        this.insuranceId = insuranceId;
        this.currencyId = currencyId;
        this.detailDTO = detailDTO;
        // Created once here and never replaced. The order of operate calls therefore matters: an
        // upper or lower bound item must be calculated before the base item it should clamp.
        itemIdResultList = new ArrayList<>(10);
        itemIdValueMap = new HashMap<>(16);
        itemIdProBiMap = HashBiMap.create(16);
    }

    /**
     * 计算保险项
     * @param calStrategy
     * @param configResult
     * @return
     */
    public boolean operate(BaseCalStrategy calStrategy,InsuredParamConfigResultDTO configResult) {
        log.info("configResult :"+configResult);
        // Shared state and ids must be set before insuranceCal, because the strategies read them
        // there.
        calStrategy.setItemIdValueMap(itemIdValueMap);
        calStrategy.setItemIdProBiMap(itemIdProBiMap);
        calStrategy.setInsuranceItemId(configResult.getInsuredItemId());
        calStrategy.setInsuranceProId(configResult.getInsuranceProId());

        // 计算前处理逻辑
        calStrategy.beforeInsuranceCal();
        SocialDetailResultDTO resultDTO = calStrategy.insuranceCal(configResult, detailDTO);
        // Null means failure, and the reason is already recorded on detailDTO by the strategy.
        // Clearing makes the list all-or-nothing, but the shared value and property maps keep
        // whatever earlier items wrote.
        if (resultDTO == null) {
            itemIdResultList.clear();
            return false;
        }
        // afterInsuranceCal runs only on success, so a failed item never writes its value into the
        // shared maps.
        addItemIdResultToList(resultDTO);
        // 计算后处理逻辑
        calStrategy.afterInsuranceCal();
        return true;
    }

    public List<SocialDetailResultDTO> getItemIdResultList() {
        return itemIdResultList;
    }

    /**
     * 计算完的结果集中在itemIdResultList
     * @param detailResult
     */
    private void addItemIdResultToList(SocialDetailResultDTO detailResult) {
        // The currency id is set here because the strategies do not set it.
        detailResult.setCurrencyId(currencyId);

        itemIdResultList.add(detailResult);
    }


}
