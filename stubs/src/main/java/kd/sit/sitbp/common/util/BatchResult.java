// Stand-in for the sibling module's result of a batch: successful items and failed items with messages.
package kd.sit.sitbp.common.util;

import java.util.ArrayList;
import java.util.List;

public class BatchResult<T> {
    private boolean success;
    private String message;
    private final List<T> successResult;
    private final List<ResultItem<T>> failResult = new ArrayList<>();

    public BatchResult(boolean success, List<T> data) {
        this.success = success;
        this.successResult = data == null ? new ArrayList<>() : new ArrayList<>(data);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<T> getSuccessResult() {
        return successResult;
    }

    public List<ResultItem<T>> getFailResultOriginal() {
        return failResult;
    }

    /** Moves every success to the failures; with allFail the whole batch fails with the message. */
    public void successToFail(String message, boolean allFail) {
        for (T item : successResult) {
            failResult.add(new ResultItem<>(item, message, 0));
        }
        successResult.clear();
        if (allFail) {
            success = false;
            this.message = message;
        }
    }

    public void successItemToFail(T item, String message) {
        addFailItem(item, message, 0);
    }

    /** Records the item as failed, taking it out of the successes. */
    public void addFailItem(T item, String message, int status) {
        successResult.remove(item);
        failResult.add(new ResultItem<>(item, message, status));
    }
}
