/*
 * Builds, once, the parameter tree for an external tax calculation request and shares it through
 * getInstance. At the top level are an optional boolean validate, required currency, payDate and
 * calTaskNumber, an optional calTaskName and a required list named data. Each data element is a
 * map with required srcDataKey and taxFile, optional taxUnit and an optional items list. Each item
 * is a map with required taxItem, taxCategory and dataDirect, and optional itemValue and
 * itemValueEnc. A list's element shape is one unnamed child config, and that child holds the named
 * fields.
 */
package kd.sit.sitcs.business.model;

import java.util.List;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * 个税计算参数配置类
 *
 */
public class TaxCalParamConfig extends CountryAndSrcTypeConfig<TaxCalUnit, TaxCalContext> {

    private static final long serialVersionUID = 1878129267633367490L;

    private static final TaxCalParamConfig INSTANCE = new TaxCalParamConfig();

    public static TaxCalParamConfig getInstance() { return INSTANCE; }

    private TaxCalParamConfig() {
        // Passes true to the parent, while the internal config passes false.
        super(true);
        List<ParamConfig<?>> paramConfigs = computeChildrenIfAbsent(16);
        // Optional. Like most fields here, it is marked persist.
        ParamConfig<?> validate = new ParamConfig();
        paramConfigs.add(validate);
        validate.setDataType(DataTypeEnum.BOOLEAN.name());
        validate.setName("validate");
        validate.setRequired(false);
        validate.setPersist(true);

        // No data type is set, so currency is required but its type is not declared here.
        ParamConfig<?> currency = new ParamConfig();
        paramConfigs.add(currency);
        currency.setName("currency");
        currency.setPersist(true);
        currency.setRequired(true);

        ParamConfig<?> payDate = new ParamConfig();
        paramConfigs.add(payDate);
        payDate.setDataType(DataTypeEnum.DATE.name());
        payDate.setName("payDate");
        payDate.setRequired(true);
        payDate.setPersist(true);

        ParamConfig<?> calTaskNumber = new ParamConfig();
        paramConfigs.add(calTaskNumber);
        calTaskNumber.setDataType(DataTypeEnum.STRING.name());
        calTaskNumber.setName("calTaskNumber");
        calTaskNumber.setRequired(true);
        calTaskNumber.setPersist(true);

        ParamConfig<?> calTaskName = new ParamConfig();
        paramConfigs.add(calTaskName);
        calTaskName.setDataType(DataTypeEnum.STRING.name());
        calTaskName.setName("calTaskName");
        calTaskName.setPersist(true);

        ParamConfig<?> data = new ParamConfig();
        paramConfigs.add(data);
        // Set as a list, unlike the internal config, where data is a map.
        data.setDataType("list");
        data.setName("data");
        data.setRequired(true);

        // The unnamed map child describes every element of the data list. Capacity 2 fits this
        // single child.
        List<ParamConfig<?>> dataParent = data.computeChildrenIfAbsent(2);
        ParamConfig<?> dataMap = new ParamConfig();
        dataParent.add(dataMap);
        dataMap.setDataType("map");
        dataMap.setRequired(true);

        List<ParamConfig<?>> dataChildren = dataMap.computeChildrenIfAbsent(16);
        ParamConfig<?> srcDataKey = new ParamConfig();
        dataChildren.add(srcDataKey);
        srcDataKey.setDataType(DataTypeEnum.STRING.name());
        srcDataKey.setName("srcDataKey");
        srcDataKey.setPersist(true);
        srcDataKey.setRequired(true);

        // taxFile and taxUnit have no declared type; TaxCalSalaryParamAdapter turns them into the
        // Long fields taxFileId and taxUnitId.
        ParamConfig<?> taxFile = new ParamConfig();
        dataChildren.add(taxFile);
        taxFile.setName("taxFile");
        taxFile.setPersist(true);
        taxFile.setRequired(true);

        ParamConfig<?> taxUnit = new ParamConfig();
        dataChildren.add(taxUnit);
        taxUnit.setName("taxUnit");
        taxUnit.setPersist(true);
        taxUnit.setRequired(false);

        // Items are optional, so a row may come without them; TaxCalHandler then checks the
        // context's validate().
        ParamConfig<?> items = new ParamConfig();
        dataChildren.add(items);
        items.setDataType("list");
        items.setName("items");
        items.setPersist(true);

        List<ParamConfig<?>> itemParent = items.computeChildrenIfAbsent(2);
        ParamConfig<?> itemMap = new ParamConfig();
        itemParent.add(itemMap);
        itemMap.setDataType("map");
        itemMap.setRequired(true);

        List<ParamConfig<?>> itemChildren = itemMap.computeChildrenIfAbsent(16);
        ParamConfig<?> taxItem = new ParamConfig();
        itemChildren.add(taxItem);
        taxItem.setName("taxItem");
        taxItem.setPersist(true);
        taxItem.setRequired(true);

        ParamConfig<?> taxCategory = new ParamConfig();
        itemChildren.add(taxCategory);
        taxCategory.setName("taxCategory");
        taxCategory.setPersist(true);
        taxCategory.setRequired(true);

        ParamConfig<?> dataDirect = new ParamConfig();
        itemChildren.add(dataDirect);
        dataDirect.setDataType(DataTypeEnum.STRING.name());
        dataDirect.setName("dataDirect");
        dataDirect.setPersist(true);
        dataDirect.setRequired(true);

        // Neither value field is required. The adapter decodes itemValueEnc only when itemValue is
        // missing.
        ParamConfig<?> itemValue = new ParamConfig();
        itemChildren.add(itemValue);
        itemValue.setDataType(DataTypeEnum.STRING.name());
        itemValue.setName("itemValue");
        itemValue.setPersist(true);

        ParamConfig<?> itemValueEnc = new ParamConfig();
        itemChildren.add(itemValueEnc);
        itemValueEnc.setDataType(DataTypeEnum.STRING.name());
        itemValueEnc.setName("itemValueEnc");
        itemValueEnc.setPersist(true);
    }

    @Override
    protected void standardValidate(TaxCalContext taxCalContext) {

        super.standardValidate(taxCalContext);
    }
}
