// Stand-in for the sibling module's data batch of an assign-style multi-thread task.
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.List;

import kd.sit.sitbp.common.api.DataBatch;

public class AssignDataBatch<T> implements DataBatch<T> {
    private final String batchKey;
    private final int batchIndex;
    private final int batchCount;
    private List<T> dataList;

    public AssignDataBatch(String batchKey, int batchIndex, int batchCount) {
        this.batchKey = batchKey;
        this.batchIndex = batchIndex;
        this.batchCount = batchCount;
    }

    @Override
    public List<T> getDataList() {
        return dataList;
    }

    @Override
    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
    }
}
