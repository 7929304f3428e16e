/*
 * Publishes a parameter map to the sitcs_savecaldata_queue queue of the sit application through
 * HRProducerServiceHelper. A publish failure is logged and rethrown as a KDBizException that
 * carries the original cause and message, so callers see the send failure.
 */
package kd.sit.sitcs.business.mq;

import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;

/**
 * @description: 生产者
 */
public class BatchSocialCalDataSavePublisher {

    private static final Log log = LogFactory.getLog(BatchSocialCalDataSavePublisher.class);
    /**
     * Static, so callers publish without creating an instance; the map is passed to the helper as
     * given.
     */
    public static void publishBatchCalMsg(Map<String, Object> param) {
        log.info("SIT_HCSI_SINSURTASK BatchSocialCalDataSavePublisher.publishBatchCalMsg: publishBatchCalMsg start");
        try {
            HRProducerServiceHelper.publish("sit", "sitcs_savecaldata_queue", param);//发送MQ消息
        } catch (Exception e) {
            log.info("SIT_HCSI_SINSURTASK BatchSocialCalDataSavePublisher.publishBatchCalMsg: send mq error", e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }
}
