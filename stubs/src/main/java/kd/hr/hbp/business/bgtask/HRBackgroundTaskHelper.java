// Stand-in for the HR base platform's background-task feedback: logs the progress and status of each task.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Only logs progress and status calls; nothing is stored, sent or returned.
 */
public class HRBackgroundTaskHelper {
    private static final Log LOG = LogFactory.getLog(HRBackgroundTaskHelper.class);
    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int percent, String desc, Map<String, Object> params) {
        LOG.info("task {} progress {}% {} {}", taskId, percent, desc, params);
    }

    public void feedbackStatus(String taskId, String state, String desc, Map<String, Object> params) {
        LOG.info("task {} status {} {} {}", taskId, state, desc, params);
    }
}
