// Stand-in for the history-model helper: restricts a query to the dated version rows of history-model entities.
package kd.sit.sitbp.business.history;

import kd.bos.orm.query.QFilter;

public final class BaseDataHisHelper {
    private BaseDataHisHelper() {
    }

    /**
     * Adds the version-row condition: the master row (id = boid, iscurrentversion true) is left out, so with the
     * callers' bsed/bsled conditions the filter finds the version in force on a date.
     */
    public static void addHisVerFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", Boolean.FALSE));
    }
}
