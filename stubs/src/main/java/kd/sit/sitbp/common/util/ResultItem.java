// Stand-in for the sibling module's failed item of a batch result.
package kd.sit.sitbp.common.util;

public class ResultItem<T> {
    private final T data;
    private final String message;
    private final int status;

    public ResultItem(T data, String message, int status) {
        this.data = data;
        this.message = message;
        this.status = status;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
