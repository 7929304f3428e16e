/*
 * Fills the header of a tax-data context: it moves source type, operation type, operation key, pay
 * date and language out of the fixed params, then resolves the country's tax app and, when a pay
 * date is given, the matching tax period. A missing app or period fails the request and stops the
 * header step, unless a subclass overrides adaptNotExistsAsSuccess to return true, in which case
 * the step goes on without them.
 */
package kd.sit.sitcs.business.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.Lang;
import kd.bos.login.utils.DateUtils;
import kd.sit.sitbp.common.api.BizHandler;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.model.TaxDataBaseContext;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * @Description 基础个税数据处理器
 *
 */
public abstract class BaseTaxDataHandler<R, S, T extends TaxDataBaseContext<R>>
    implements BizHandler<R, S, T> {

    @Override
    public void prepareHead(T taxCalContext) {
        taxCalContext.setSrcType(BaseDataConverter.toString(taxCalContext.removeFixParam("srcType")));
        taxCalContext.setOperateType(BaseDataConverter.toString(taxCalContext.removeFixParam("operateType")));
        taxCalContext.setOperateKey(BaseDataConverter.toString(taxCalContext.removeFixParam("operateKey")));
        taxCalContext.setPayDate(BaseDataConverter.convert(taxCalContext.removeFixParam("payDate"), Date.class));
        // When no language code is passed, the current session language is used.
        String langCode = (String) taxCalContext.removeFixParam("langCode");
        if (StringUtils.isEmpty(langCode)) {
            langCode = Lang.get().toString();
        }
        taxCalContext.setLangCode(langCode);
        // The country must already be on the context, since both the app lookup and the tax-period
        // lookup use it.
        SitBsService sitBsService = (SitBsService)BizServiceFactory.lookup("sitCsSitBsService");
        Long countryId = taxCalContext.getCountry();
        DynamicObject appInfo = sitBsService.queryAppInfoByCountryId(countryId);
        if (appInfo == null) {
            if (!adaptNotExistsAsSuccess()) {
                taxCalContext.requestFail(
                    ResManager.loadKDString("国家{0}没有匹配的个税应用", "SalaryTaxCalCalParamAdapter_0",
                        "sit-sitbp-business", new Object[]{countryId}));
                return;
            }
        } else {
            // App info also supplies the currency, stored as "currencyId" for later steps.
            String appId = appInfo.getString("app.number");
            taxCalContext.setAppId(appId);
            taxCalContext.addFixParam("currencyId", appInfo.getLong("currency.id"));
        }
        // The tax period is looked up only when a pay date exists; with no pay date the context
        // gets no tax period.
        if (taxCalContext.getPayDate() != null) {
            TaxPeriodEntity taxPeriod = sitBsService.queryTaxPeriod(taxCalContext.getCountry(), taxCalContext.getPayDate());
            // When missing data is allowed, a null tax period is stored and the header step still
            // ends normally.
            if (taxPeriod == null && !adaptNotExistsAsSuccess()) {
                taxCalContext
                    .requestFail(ResManager.loadKDString("支付日期【{0}】没有匹配到个税期间",
                        "SalaryTaxCalCalParamAdapter_3", "sit-sitbp-common",
                        new Object[] {DateUtils.formatDate(taxCalContext.getPayDate())}));
                return;
            }
            taxCalContext.setTaxPeriod(taxPeriod);
        }
    }

    /**
     * Subclasses override this to let a missing app or tax period pass without failing the
     * request.
     */
    protected boolean adaptNotExistsAsSuccess() {
        return false;
    }
}
