// Stand-in for the data mutex service: mutexes are bos_datamutex rows (entity, data id, operation key).
package kd.sit.sitbp.business.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class MutexServiceHelper {
    private MutexServiceHelper() {
    }

    /** Releases the mutex of the data for the operation whoever holds it; without an operation key, all of them. */
    public static void releaseForce(String entityName, String dataId, String operationKey) {
        QFilter filter = new QFilter("entitykey", "=", entityName);
        filter.and(new QFilter("dataid", "=", dataId));
        if (operationKey != null && !operationKey.isEmpty()) {
            filter.and(new QFilter("opkey", "=", operationKey));
        }
        new HRBaseServiceHelper("bos_datamutex").deleteByFilter(filter.toArray());
    }
}
