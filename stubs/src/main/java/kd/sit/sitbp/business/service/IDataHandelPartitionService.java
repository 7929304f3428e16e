// Stand-in for the big-data query service: reads an entity's rows and hands them to a handler part by part.
package kd.sit.sitbp.business.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IDataHandelPartitionService {
    int PARTITION_SIZE = 5000;

    /** Queries the fields of the rows matching the filter (ordered when orderBy is given), in parts of PARTITION_SIZE. */
    static void queryBigDataAndHandelBiz(String entityName, QFilter filter, String fields, String orderBy, PartitionHandler handler) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityName);
        QFilter[] filters = filter == null ? new QFilter[0] : filter.toArray();
        DynamicObjectCollection rows = orderBy == null ? helper.queryOriginalCollection(fields, filters)
            : helper.queryOriginalCollection(fields, filters, orderBy);
        Map<String, Object> extMap = new HashMap<>(4);
        for (int from = 0; from < rows.size(); from += PARTITION_SIZE) {
            DynamicObjectCollection part = new DynamicObjectCollection();
            part.addAll(rows.subList(from, Math.min(rows.size(), from + PARTITION_SIZE)));
            handler.handle(part, part.size(), extMap);
        }
    }

    /** Handles one part; extMap is shared by all parts of one query. */
    @FunctionalInterface
    interface PartitionHandler {
        void handle(DynamicObjectCollection rows, int size, Map<String, Object> extMap);
    }
}
