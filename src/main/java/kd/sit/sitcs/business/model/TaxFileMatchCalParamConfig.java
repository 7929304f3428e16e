/*
 * Parameter configuration for matching the tax files of calculation data: country and source type
 * come from the parent, plus a required "data" list of maps, each with a required srcDataKey and
 * taxFile, as in a calculation request.
 */
package kd.sit.sitcs.business.model;

import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public class TaxFileMatchCalParamConfig extends CountryAndSrcTypeConfig<Map<String, Object>, TaxDataGetContext> {

    private static final long serialVersionUID = 5526031180693185873L;

    private static final TaxFileMatchCalParamConfig INSTANCE = new TaxFileMatchCalParamConfig();

    public static TaxFileMatchCalParamConfig getInstance() {
        return INSTANCE;
    }

    private TaxFileMatchCalParamConfig() {
        super(false);
        ParamConfig<?> data = addDataList();

        ParamConfig<?> dataMap = new ParamConfig();
        data.computeChildrenIfAbsent(2).add(dataMap);
        dataMap.setDataType("map");
        dataMap.setRequired(true);

        List<ParamConfig<?>> dataChildren = dataMap.computeChildrenIfAbsent(4);
        ParamConfig<?> srcDataKey = new ParamConfig();
        dataChildren.add(srcDataKey);
        srcDataKey.setDataType(DataTypeEnum.STRING.name());
        srcDataKey.setName("srcDataKey");
        srcDataKey.setRequired(true);

        ParamConfig<?> taxFile = new ParamConfig();
        dataChildren.add(taxFile);
        taxFile.setDataType(DataTypeEnum.LONG.name());
        taxFile.setName("taxFile");
        taxFile.setRequired(true);
    }
}
