// Stand-in for the sibling module's raw item -> tax data item merge algorithms: decimal items are summed
// (rounded as the item says), other items take the raw value.
package kd.sit.sitbp.common.api;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.dataround.BaseDataRoundHandler;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public interface MergeAlgorithm {
    /** Value fields of an item row. */
    String[] VALUE_FIELDS = {"itemvalue", "calvalue", "originalvalue"};

    /** Fills the merge params of one raw item (the caller's hook). */
    interface ParamInitializer {
        void initParams(DynamicObject taxItem, DynamicObject srcItem, Map<String, Object> param);
    }

    /** The algorithm of the task's item; fails when the task has no such item. */
    static BaseResult<MergeAlgorithm> genMergeAlgorithm(TaxTaskEntity task, String dataDirect, Long taxCategoryId, Long itemId,
        Map<String, Object> param) {
        TaxItemEntity item = task.getTaxItem(itemId);
        if (item == null) {
            return BaseResult.fail(ResManager.loadKDString("个税任务{0}中不存在个税项目{1}。", "MergeAlgorithm_0", "sit-sitbp-common",
                task.getNumber(), itemId));
        }
        param.put("dataDirect", dataDirect);
        param.put("taxCategoryId", taxCategoryId);
        param.put("taxItemId", itemId);
        param.put("scale", item.getDataPrecisionScale());
        param.put("dataRound", DataRoundEnum.nameById(item.getDataRoundId()));
        return BaseResult.success(SitDataTypeEnum.isDecimal(item.getDatatypeId()) ? Impl.SUM : Impl.COVER);
    }

    /** Lets the initializer (a ParamInitializer) complete the params. */
    void genParams(DynamicObject taxItem, DynamicObject srcItem, Map<String, Object> param, Object paramInitializer);

    BaseResult<DynamicObject> merge(DynamicObject taxItem, DynamicObject srcItem, Map<String, Object> param);

    enum Impl implements MergeAlgorithm {
        SUM, COVER;

        @Override
        public void genParams(DynamicObject taxItem, DynamicObject srcItem, Map<String, Object> param, Object paramInitializer) {
            if (paramInitializer instanceof ParamInitializer) {
                ((ParamInitializer) paramInitializer).initParams(taxItem, srcItem, param);
            }
        }

        @Override
        public BaseResult<DynamicObject> merge(DynamicObject taxItem, DynamicObject srcItem, Map<String, Object> param) {
            try {
                for (String f : VALUE_FIELDS) {
                    // The calculated value merges what the initializer gave: the raw value and the item's old value.
                    boolean init = "calvalue".equals(f) && param.containsKey("srcValue");
                    Object src = init ? param.get("srcValue") : srcItem.get(f);
                    if (src == null || src.toString().trim().isEmpty()) {
                        continue;
                    }
                    if (this == SUM) {
                        BigDecimal old = BaseDataConverter.convert(init ? param.get("oldValue") : taxItem.get(f), BigDecimal.class);
                        BigDecimal sum = BaseDataConverter.convert(src, BigDecimal.class).add(old == null ? BigDecimal.ZERO : old);
                        Object scale = param.get("scale");
                        taxItem.set(f, scale == null ? sum : BaseDataRoundHandler.handle(sum, (String) param.get("dataRound"), (Integer) scale));
                    } else {
                        taxItem.set(f, src);
                    }
                }
                taxItem.set("datadirect", srcItem.get("datadirect"));
                taxItem.set("entryyearmonth", srcItem.get("entryyearmonth"));
                return BaseResult.success(taxItem);
            } catch (RuntimeException e) {
                return BaseResult.fail(ResManager.loadKDString("个税项目{0}合并失败：{1}", "MergeAlgorithm_1", "sit-sitbp-common",
                    param.get("taxItemId"), e.getMessage()));
            }
        }
    }
}
