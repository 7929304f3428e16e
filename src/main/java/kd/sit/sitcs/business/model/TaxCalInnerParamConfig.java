/*
 * Declares the parameters of the internal tax calculation call: one required "data" parameter of
 * type map. Unlike TaxCalParamConfig, it passes false to the parent constructor. One shared
 * instance is built once and returned by getInstance.
 */
package kd.sit.sitcs.business.model;

import java.util.List;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;

/**
 * 个税计算内部参数配置类
 *
 */
public class TaxCalInnerParamConfig extends CountryAndSrcTypeConfig<TaxCalUnit, TaxCalContext> {

    private static final long serialVersionUID = 1878129267633367490L;

    private static final TaxCalInnerParamConfig INSTANCE = new TaxCalInnerParamConfig();

    public static TaxCalInnerParamConfig getInstance() { return INSTANCE; }

    private TaxCalInnerParamConfig() {
        super(false);
        List<ParamConfig<?>> paramConfigs = computeChildrenIfAbsent(16);
        ParamConfig<?> data = new ParamConfig();
        paramConfigs.add(data);
        data.setDataType("map");
        data.setName("data");
        data.setRequired(true);
    }

    /**
     * Only delegates to the parent check; no rules are added here.
     */
    @Override
    protected void standardValidate(TaxCalContext taxCalContext) {

        super.standardValidate(taxCalContext);
    }
}
