/*
 * Parameter configuration for the terminate operation; it declares no parameters of its own. Its
 * shared INSTANCE passes true as requireOpLog, and the protected constructor lets subclasses pass
 * another value.
 */
package kd.sit.sitcs.business.model;

import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;

public class TaxCalTerminateParamConfig extends CountryAndSrcTypeConfig<TaxCalUnit, TaxCalContext> {

    private static final long serialVersionUID = -2793706318725645924L;

    public static final TaxCalTerminateParamConfig INSTANCE = new TaxCalTerminateParamConfig(true);

    public static TaxCalTerminateParamConfig getInstance() {
        return INSTANCE;
    }

    protected TaxCalTerminateParamConfig(boolean requireOpLog) {
        super(requireOpLog);
    }
}
