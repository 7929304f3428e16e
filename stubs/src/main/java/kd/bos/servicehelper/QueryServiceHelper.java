// Stand-in for the platform's QueryServiceHelper: flat queries of the in-memory store as a DataSet.
package kd.bos.servicehelper;

import host.Query;
import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return Query.dataSet(entity, select, filters, orderBy);
    }
}
