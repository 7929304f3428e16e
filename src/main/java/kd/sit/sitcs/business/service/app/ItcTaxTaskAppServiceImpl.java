/*
 * Specializes the base tax task service for the "itc" app (entities itc_rawcaltask, itc_taxtask,
 * itc_taxtasksnapshot); registered as "itcTaxTaskAppService".
 */
package kd.sit.sitcs.business.service.app;

public class ItcTaxTaskAppServiceImpl extends BaseTaxTaskAppServiceImpl {

    public ItcTaxTaskAppServiceImpl() {
        super("itc");
    }
}
