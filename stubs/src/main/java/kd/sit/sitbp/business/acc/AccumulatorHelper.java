// Stand-in for the sibling module's accumulator helper: base dates and cycle instance numbers.
package kd.sit.sitbp.business.acc;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.sdk.sit.itc.common.AccumulatorInfo;

public class AccumulatorHelper {
    /** Base-date strategy that takes the end of the period; every other strategy takes its start. */
    private static final String BSED_END = "2";

    private AccumulatorHelper() {
    }

    /** The accumulator's base date within [startDate, endDate] by its strategy. */
    public static Date getBsedStrategyDate(String bsedStrategy, Date startDate, Date endDate) {
        return BSED_END.equals(bsedStrategy) ? endDate : startDate;
    }

    /** Sets the instance number from the already computed cycle dates. */
    public static void calInstanceNum(AccumulatorInfo acc) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        Date start = acc.getCycleStartDate();
        Date end = acc.getCycleEndDate();
        acc.setInstanceNum((start == null ? "" : fmt.format(start)) + "-" + (end == null ? "" : fmt.format(end)));
    }
}
