// Stand-in for the HR base platform's background-task feedback: keeps the latest progress and status per task.
package kd.hr.hbp.business.bgtask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRBackgroundTaskHelper {
    private static final Log LOG = LogFactory.getLog(HRBackgroundTaskHelper.class);
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();
    private final Map<String, Integer> progress = new ConcurrentHashMap<>();
    private final Map<String, String> status = new ConcurrentHashMap<>();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int percent, String desc, Map<String, Object> params) {
        progress.put(taskId, percent);
        LOG.info("task {} progress {}% {} {}", taskId, percent, desc, params);
    }

    public void feedbackStatus(String taskId, String state, String desc, Map<String, Object> params) {
        status.put(taskId, state);
        LOG.info("task {} status {} {} {}", taskId, state, desc, params);
    }
}
