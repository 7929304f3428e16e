/*
 * Unpacks a save request (cache key, record, batch number, task and report ids) from the message
 * map and hands it to SocialCalDataSave, whose save() does the work. Any error raised by the saver
 * is logged and not rethrown, so the method completes normally once the parameters have been read.
 */
package kd.sit.sitcs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.sit.sitcs.business.sinsur.save.BaseDataSave;
import kd.sit.sitcs.business.sinsur.save.SocialCalDataSave;

/**
 * @description: 消费者
 */
public class BatchSocialCalDataSaveConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(BatchSocialCalDataSaveConsumer.class);
    @Override
    public void consumeMessage(Object messageContent, String messageId, boolean resend, MessageAcker messageAcker) {

        Map<String,Object> params = (Map<String, Object>) messageContent;
        String cacheSaveKey = (String) params.get("cacheSaveKey");
        String recordId = (String) params.get("recordId");
        String batchId = (String) params.get("batchId");
        // Unboxing into int throws if batchNum is absent, and this happens before the try block,
        // so that exception is not caught here.
        int batchNum = (Integer) params.get("batchNum");
        Long taskId = (Long) params.get("taskId");
        Long reportId = (Long) params.get("reportId");

        log.info("SIT_HCSI_SINSURTASK BatchSocialCalDataSaveConsumer start,recordId={},batchId={},cacheSaveKey={},taskId={}",recordId,batchId,cacheSaveKey,taskId);
        try{
            // batchId is only logged; the saver receives recordId, taskId, reportId, batchNum and
            // cacheSaveKey.
            BaseDataSave dataSave = new SocialCalDataSave(recordId,taskId,reportId,batchNum,cacheSaveKey);
            dataSave.save();
        }  catch (Throwable throwable) {
            log.error("SIT_HCSI_SINSURTASK BatchSocialCalDataSaveConsumer error: ", throwable);
        }
        log.info("SIT_HCSI_SINSURTASK BatchSocialCalDataSaveConsumer end.");

    }
}
