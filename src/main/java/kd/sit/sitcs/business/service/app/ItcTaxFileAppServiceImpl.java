/*
 * Specializes the base tax file service for the "itc" app and loads the itc_taxfile select fields.
 */
package kd.sit.sitcs.business.service.app;

import kd.sit.sitbp.business.servicehelper.SITBaseDataHelper;

public class ItcTaxFileAppServiceImpl extends BaseTaxFileAppServiceImpl {

    public ItcTaxFileAppServiceImpl() {
        super("itc");
        this.fileFields = SITBaseDataHelper.getSelectProperties("itc_taxfile");
    }
}
