/*
 * Handles a batch social insurance calculation message by choosing one of two multi-thread
 * services based on the message map. When the baseCal flag is true, the whole map goes to
 * BaseCalMultiThreadService and failures are only logged. Otherwise the string recordId and
 * batchId drive CalMultiThreadService, and failures are logged and rethrown to the caller.
 */
package kd.sit.sitcs.business.mq;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.sit.sitcs.business.sinsur.basecal.BaseCalMultiThreadService;
import kd.sit.sitcs.business.sinsur.cal.CalMultiThreadService;

/**
 * @description: 消费者
 */
public class BatchSocialCalConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(BatchSocialCalConsumer.class);
    public void consumeMessage(Object messageContent, String messageId, boolean resend, MessageAcker messageAcker) {

        Map<String,Object> params = (Map<String, Object>) messageContent;

        // 基数计算
        Boolean isBaseCal = (Boolean) params.get("baseCal");
        // A missing baseCal key counts as false, so such messages take the recordId/batchId
        // branch.
        if (isBaseCal != null && isBaseCal) {
            // 基数计算
            Long recordId = (Long) params.get("baseCalRecordId");
            log.info("HCSI_BASECALRECORD BatchSocialCalConsumer begin,recordId={}",recordId);
            try{
                // 基数计算服务
                BaseCalMultiThreadService service = new BaseCalMultiThreadService(params);
                service.cal();
            }catch(Exception e){
                log.error("基数计算报错", e);
            }

        } else {

            String recordId = (String) params.get("recordId");
            String batchId = (String) params.get("batchId");
            log.info("BatchSocialCalConsumer start,recordId={},calBatchId={}",recordId, batchId);
            try {

                CalMultiThreadService calMultiThreadService = new CalMultiThreadService(recordId,batchId);
                calMultiThreadService.cal();
            } catch (Throwable throwable) {
                log.error("BatchSocialCalConsumer error: ", throwable);
                // Rethrowing passes the failure on to the caller, unlike the base calculation
                // branch, and the end log line is then skipped.
                throw throwable;
            }
            log.info("BatchSocialCalConsumer end.");
        }
    }
}
