/*
 * Fills the merge params of one raw item merged into a tax data item: the raw row's value to add
 * (calculated value, else item value, as "srcValue") and the tax data item's value before the merge
 * ("oldValue"), so an algorithm can merge without knowing the entities' field names.
 */
package kd.sit.sitcs.business.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.MergeAlgorithm;

public class TaxDataMergeAlgorithmParamInitializer implements MergeAlgorithm.ParamInitializer {

    public static final TaxDataMergeAlgorithmParamInitializer INSTANCE = new TaxDataMergeAlgorithmParamInitializer();

    private TaxDataMergeAlgorithmParamInitializer() {
    }

    @Override
    public void initParams(DynamicObject taxItem, DynamicObject srcItem, Map<String, Object> param) {
        Object srcValue = srcItem.get("calvalue");
        param.put("srcValue", srcValue != null && !srcValue.toString().isEmpty() ? srcValue : srcItem.get("itemvalue"));
        param.put("oldValue", taxItem.get("calvalue"));
    }
}
