// Stand-in for the sibling module's assign-style multi-thread task: keys are assigned in batches,
// each batch is queried and handled by the subclass.
package kd.sit.sitbp.common.util.async.model.assign;

import java.util.ArrayList;
import java.util.List;

import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.util.BatchResult;

public abstract class AssignMultiThreadTask<T> {
    /** Keys assigned to this task, split into batches. */
    private final List<List<?>> keyBatches = new ArrayList<>();

    protected abstract List<T> queryData(String batchKey, List<?> keys);

    protected abstract BatchResult<T> handleData(DataBatch<T> batch);

    /** Assigns keys to the task in batches of at most batchSize. */
    public void addData(int batchSize, List<?> keys) {
        if (keys == null) {
            return;
        }
        for (int i = 0; i < keys.size(); i += batchSize) {
            keyBatches.add(new ArrayList<>(keys.subList(i, Math.min(keys.size(), i + batchSize))));
        }
    }
}
