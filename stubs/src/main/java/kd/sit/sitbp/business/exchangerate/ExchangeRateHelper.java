// Stand-in for the sibling module's exchange-rate helper: looks rates up in bd_exrate rows
// (exratetable, orgcur -> cur, excval, quotetype "1" = indirect, effectdate..expirdate).
package kd.sit.sitbp.business.exchangerate;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;

public class ExchangeRateHelper {
    private ExchangeRateHelper() {
    }

    /**
     * Rate converting src amounts into target amounts (quote type true: divide by the rate, false:
     * multiply), from the table's latest rate in effect on the date; a rate quoted the other way
     * round is used inverted. Same currencies give rate 1; null when no rate exists.
     */
    public static ExchangeRateInfo getExchangeRateInfo(Long srcCurrencyId, Long targetCurrencyId, Long exRateTableId, Date exRateDate) {
        if (srcCurrencyId == null || targetCurrencyId == null) {
            return null;
        }
        if (srcCurrencyId.equals(targetCurrencyId)) {
            return new ExchangeRateInfo(BigDecimal.ONE, Boolean.FALSE);
        }
        DynamicObject rate = find(srcCurrencyId, targetCurrencyId, exRateTableId, exRateDate);
        if (rate != null) {
            return new ExchangeRateInfo(rate.getBigDecimal("excval"), "1".equals(rate.getString("quotetype")));
        }
        rate = find(targetCurrencyId, srcCurrencyId, exRateTableId, exRateDate);
        return rate == null ? null : new ExchangeRateInfo(rate.getBigDecimal("excval"), !"1".equals(rate.getString("quotetype")));
    }

    private static DynamicObject find(Long from, Long to, Long table, Date date) {
        Date day = date == null ? new Date() : date;
        DynamicObject[] rows = new HRBaseServiceHelper("bd_exrate").query("id,excval,quotetype,effectdate", new QFilter[]{
                new QFilter("exratetable", "=", table), new QFilter("orgcur", "=", from), new QFilter("cur", "=", to),
                new QFilter("effectdate", "<=", day), new QFilter("expirdate", ">=", day)}, "effectdate desc");
        return rows == null || rows.length == 0 ? null : rows[0];
    }
}
