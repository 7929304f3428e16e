// Stand-in for the sibling module's result of a service call: success flag, message and data.
package kd.sit.sitbp.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class BaseResult<T> {
    private final boolean success;
    private final String message;
    private final T data;

    public BaseResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> BaseResult<T> success(T data) {
        return new BaseResult<>(true, null, data);
    }

    public static <T> BaseResult<T> fail(String message) {
        return new BaseResult<>(false, message, null);
    }

    /** A failure carrying the exception's message, or a text naming the exception class. */
    public static <T> BaseResult<T> fromException(Exception e) {
        String msg = e.getMessage();
        if (msg == null || msg.isEmpty()) {
            msg = ResManager.loadKDString("发生【{0}】异常，请联系管理员。", "BaseResult_0", "sit-sitbp-common",
                e.getClass().getSimpleName());
        }
        return fail(msg);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    /** Response map {success, message, data}. */
    public Map<String, Object> toMap(boolean success) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("success", success);
        map.put("message", message);
        map.put("data", data);
        return map;
    }
}
