/*
 * Works out the start and end instants of the accumulation cycle that holds a base date, and
 * stores them on an AccumulatorInfo. setCycleDate picks the year, quarter, month or custom rule
 * from the period type code. Each calendar rule puts a start on the configured day in the base
 * date's year or month and moves it back one whole cycle if it falls after the base date. It then
 * sets the end to the day before that start day, one cycle later, at 23:59:59.999. The private day
 * helpers clamp the day to the month's length, and every rule uses default-zone Calendar
 * instances.
 */
package kd.sit.sitcs.business.accumulator;

import java.util.Calendar;
import java.util.Date;

import kd.sdk.sit.itc.common.AccumulatorInfo;
import kd.sit.sitbp.business.acc.AccumulatorHelper;

/**
 * @Description 个税累计周期日期帮助类
 */
public class AccCycleDateHelper {
    /**
     * 获取基准日期
     * @param bsedStrategy 基准日期策略
     * @param reportStartDate 申报开始日期
     * @param reportEndDate 申报结束日期
     * @return Date 获取到的基准日期
     */
    public static Date getBsedStrategyDate(String bsedStrategy, Date reportStartDate, Date reportEndDate) {
        // Passes straight through to AccumulatorHelper; no strategy handling happens here.
        return AccumulatorHelper.getBsedStrategyDate(bsedStrategy, reportStartDate, reportEndDate);
    }

    /**
     * 根据累计周期类型设置正确的累计周期开始结束日期
     * @param accInfo 取值基准的累计项目
     * @param bsedStrategyDate 基准日期
     */
    public static void setCycleDate(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        String periodType = accInfo.getPeriodType();
        // A null period type throws NullPointerException from the String switch, and any code
        // other than the four cases leaves the cycle dates unchanged.
        switch (periodType) {
            case "1":
                setCycleByYear(accInfo, bsedStrategyDate);
                break;
            case "2":
                setCycleByQuarter(accInfo, bsedStrategyDate);
                break;
            case "3":
                setCycleByMonth(accInfo, bsedStrategyDate);
                break;
            case "4":
                setCycleByCustom(accInfo);
                break;
            default:
                break;
        }
    }

    public static void setCycleByYear(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        // cal starts at the current instant, but the year, month, day and time fields are all
        // overwritten below, so the current time does not reach the result.
        Calendar cal = Calendar.getInstance();
        // The start month is a 1-based numeric string; a non-numeric value throws
        // NumberFormatException.
        int startMonth = Integer.parseInt(accInfo.getStartMonth());
        int startDay = accInfo.getStartDay();
        // 先设置基准日期的年份
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        // 防止日期天数大于当月最大天数的时候，日期设置失败将日期设置到下个月，这里先设置为1号
        cal.set(Calendar.DATE, 1);
        // Calendar months are zero-based, hence the minus one.
        cal.set(Calendar.MONTH, startMonth - 1);
        setStartDayOfMonth(cal, startDay);
        setStartMill(cal);
        // 设置后的时间如果大于基准日期说明累计开始时间在基准日期之后，开始结束日期都要减一年
        if (cal.after(bsedCal)) {
            // The day goes back to 1 before the year shift so a clamped day such as February 29
            // cannot roll into March; the day is then clamped again for the new year.
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.YEAR, -1);
            setStartDayOfMonth(cal, startDay);
        }
        accInfo.setCycleStartDate(cal.getTime());
        // 设置结束日期，先设置为1日再加一年
        cal.set(Calendar.DATE, 1);
        cal.add(Calendar.YEAR, 1);
        // The end is taken in the month one cycle after the start, on the day before the start
        // day.
        setEndDayOfMonth(cal, startDay);
        setEndMill(cal);
        accInfo.setCycleEndDate(cal.getTime());
    }

    public static void setCycleByQuarter(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        Calendar cal = Calendar.getInstance();
        int startMonth = Integer.parseInt(accInfo.getStartMonth());
        int startDay = accInfo.getStartDay();
        // 先设置基准日期的年份
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        // 防止日期天数大于当月最大天数的时候，日期设置失败将日期设置到下个月，这里先设置为1号
        cal.set(Calendar.DATE, 1);
        cal.set(Calendar.MONTH, startMonth - 1);
        // 初始时间设置完成后，将开始日期按整季度移至基准日期所在的累计季度
        int bsedMonth = bsedCal.get(Calendar.MONTH);
        // Integer division truncates toward zero, which gives the whole quarters between the start
        // month and the base month. Example: start index 0, base index 7 gives num 2, so the start
        // moves to index 6. Start index 2, base index 0 gives num 0, and the after-check below
        // pulls the start back to index 11 of the previous year.
        int num = (bsedMonth - cal.get(Calendar.MONTH)) / 3;
        cal.add(Calendar.MONTH, num * 3);
        setStartDayOfMonth(cal, startDay);
        setStartMill(cal);
        // 设置后的时间如果大于基准日期说明累计开始时间在基准日期之后，开始结束日期都要减三个月，即一个累计周期
        if (cal.after(bsedCal)) {
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, -3);
            setStartDayOfMonth(cal, startDay);
        }
        accInfo.setCycleStartDate(cal.getTime());
        // 设置结束日期，先设置为1日再加三个月
        cal.set(Calendar.DATE, 1);
        cal.add(Calendar.MONTH, 3);
        setEndDayOfMonth(cal, startDay);
        setEndMill(cal);
        accInfo.setCycleEndDate(cal.getTime());
    }

    public static void setCycleByMonth(AccumulatorInfo accInfo, Date bsedStrategyDate) {
        Calendar bsedCal = Calendar.getInstance();
        bsedCal.setTime(bsedStrategyDate);
        Calendar cal = Calendar.getInstance();
        int startDay = accInfo.getStartDay();
        // 先设置基准日期的年份
        cal.set(Calendar.YEAR, bsedCal.get(Calendar.YEAR));
        // 防止日期天数大于当月最大天数的时候，日期设置失败将日期设置到下个月，这里先设置为1号
        cal.set(Calendar.DATE, 1);
        // 设置月份为基准日期月份
        cal.set(Calendar.MONTH, bsedCal.get(Calendar.MONTH));
        setStartDayOfMonth(cal, startDay);
        setStartMill(cal);
        // 设置后的时间如果大于基准日期说明累计开始时间在基准日期之后，开始结束日期都要减一个月
        if (cal.after(bsedCal)) {
            cal.set(Calendar.DATE, 1);
            cal.add(Calendar.MONTH, -1);
            setStartDayOfMonth(cal, startDay);
        }
        accInfo.setCycleStartDate(cal.getTime());
        // 设置结束日期，先设置为1日再加一个月
        cal.set(Calendar.DATE, 1);
        cal.add(Calendar.MONTH, 1);
        setEndDayOfMonth(cal, startDay);
        setEndMill(cal);
        accInfo.setCycleEndDate(cal.getTime());
    }

    private static void setStartDayOfMonth(Calendar cal, int startDay) {
        // 开始日不超过当月最大天数
        int actualMaxDay = cal.getActualMaximum(Calendar.DATE);
        // A start day at or beyond the month's length uses the last day, e.g. start day 31 becomes
        // 30 in a 30-day month.
        if (startDay < actualMaxDay) {
            cal.set(Calendar.DATE, startDay);
        } else {
            cal.set(Calendar.DATE, actualMaxDay);
        }
    }

    private static void setEndDayOfMonth(Calendar cal, int startDay) {
        // 结束日为开始日的前一天，开始日不超过当月最大天数
        int actualMaxDay = cal.getActualMaximum(Calendar.DATE);
        if (startDay < actualMaxDay) {
            // With start day 1 this sets day 0, which a lenient Calendar resolves to the last day
            // of the previous month, so the end is still one day before the next start.
            cal.set(Calendar.DATE, startDay - 1);
        } else {
            cal.set(Calendar.DATE, actualMaxDay - 1);
        }
    }

    private static void setStartMill(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static void setEndMill(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        // For the Gregorian calendar the maximum is 999, so the end covers the day's last
        // millisecond.
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
    }

    private static void setCycleByCustom(AccumulatorInfo accInfo) {
        Calendar cal = Calendar.getInstance();
        // 作为结束日期的2199年12月31日
        cal.set(2199, Calendar.DECEMBER, 31, 23, 59, 59);
        // Custom cycles keep the item's own start date and ignore the base date; the end is the
        // fixed far-future instant set above.
        accInfo.setCycleStartDate(accInfo.getStartDate());
        accInfo.setCycleEndDate(cal.getTime());
    }
}
