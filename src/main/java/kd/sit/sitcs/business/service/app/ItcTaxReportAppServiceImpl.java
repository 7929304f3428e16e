/*
 * Specializes the base tax report service for the "itc" app (entities itc_taxcalreport,
 * itc_taxtaskrecord); registered as "itcTaxReportAppService".
 */
package kd.sit.sitcs.business.service.app;

public class ItcTaxReportAppServiceImpl extends BaseTaxReportAppServiceImpl {

    public ItcTaxReportAppServiceImpl() {
        super("itc");
    }
}
