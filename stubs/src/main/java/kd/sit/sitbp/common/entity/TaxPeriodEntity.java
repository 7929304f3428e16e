// Stand-in for the sibling module's tax period model: one sitbs_taxperiod row.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxPeriodEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String number;
    private final String name;
    private final Date startDate;
    private final Date endDate;
    private final Date periodDate;

    public TaxPeriodEntity(DynamicObject obj) {
        id = obj.getLong("id");
        number = obj.getString("number");
        name = obj.getString("name");
        startDate = obj.getDate("startdate");
        endDate = obj.getDate("enddate");
        periodDate = obj.getDate("perioddate");
    }

    public Long getId() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getPeriodDate() {
        return periodDate;
    }

    /** yyyyMM of the period date (the start date when the period has none). */
    public int yearMonth() {
        return yearMonthOf(periodDate != null ? periodDate : startDate);
    }

    static int yearMonthOf(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.YEAR) * 100 + cal.get(Calendar.MONTH) + 1;
    }
}
