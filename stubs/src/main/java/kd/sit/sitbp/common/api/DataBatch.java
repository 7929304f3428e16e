// Stand-in for the sibling module's batch of data handed to a multi-thread task.
package kd.sit.sitbp.common.api;

import java.util.List;

public interface DataBatch<T> {
    List<T> getDataList();

    void setDataList(List<T> dataList);
}
