/*
 * Base parameter configuration of tax-data requests: it declares the head params every request
 * carries. country and srcType are required; operateKey is required when the request writes an
 * operation log (requireOpLog). The head params are persisted (read back as fix params);
 * dataBatchKey is per request (a temp param). Subclasses add their own params to the children, the
 * required "data" list through addDataList.
 */
package kd.sit.sitcs.business.model;

import java.util.List;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxDataBaseContext;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

public abstract class CountryAndSrcTypeConfig<R, C extends TaxDataBaseContext<R>> extends ParamConfig<C> {

    private static final long serialVersionUID = -4466315106745413297L;

    protected CountryAndSrcTypeConfig(boolean requireOpLog) {
        List<ParamConfig<?>> paramConfigs = computeChildrenIfAbsent(16);
        paramConfigs.add(param("country", DataTypeEnum.LONG, true, true));
        paramConfigs.add(param("srcType", DataTypeEnum.STRING, true, true));
        paramConfigs.add(param("operateKey", DataTypeEnum.STRING, requireOpLog, true));
        paramConfigs.add(param("operateType", DataTypeEnum.STRING, false, true));
        paramConfigs.add(param("operator", DataTypeEnum.LONG, false, true));
        paramConfigs.add(param("langCode", DataTypeEnum.STRING, false, true));
        paramConfigs.add(param("belongStartDate", DataTypeEnum.DATE, false, true));
        paramConfigs.add(param("belongEndDate", DataTypeEnum.DATE, false, true));
        paramConfigs.add(param("dataBatchKey", DataTypeEnum.STRING, false, false));
    }

    /** Adds the required "data" list param (a temp param) and returns it, for its element config. */
    protected ParamConfig<?> addDataList() {
        ParamConfig<?> data = new ParamConfig();
        computeChildrenIfAbsent(16).add(data);
        data.setDataType("list");
        data.setName("data");
        data.setRequired(true);
        return data;
    }

    private static ParamConfig<?> param(String name, DataTypeEnum type, boolean required, boolean persist) {
        ParamConfig<?> config = new ParamConfig<>();
        config.setName(name);
        config.setDataType(type.name());
        config.setRequired(required);
        config.setPersist(persist);
        return config;
    }
}
