/*
 * Runs a batch declaration calculation from a queue message: the map's cacheKey, batchId and
 * dclRecordId are passed to DclMultiThreadService, whose cal() does the work. There is no catch
 * here, so any exception from the casts or the service propagates out of consumeMessage and the
 * end log line is skipped.
 */
package kd.sit.sitcs.business.mq;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.sit.sitcs.business.sinsur.dcl.DclMultiThreadService;

/**
 * @description: 消费者
 */
public class BatchSocialDclConsumer extends HRMessageConsumer {

    private static final Log log = LogFactory.getLog(BatchSocialDclConsumer.class);

    @Override
    public void consumeMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        Map<String, Object> params = (Map)message;
        this.consumerMessage(params);
    }

    private void consumerMessage(Map<String, Object> params) {
        String cacheKey = (String)params.get("cacheKey");
        String batchId = (String)params.get("batchId");
        Long dclRecordId = (Long)params.get("dclRecordId");
        String parentTraceId = (String)params.get("traceId");
        // Logging both the current request trace id and the traceId carried in the message ties
        // this consumer's log to the sender's.
        log.info("HCSI_DCLRECORD BatchSocialDclConsumer.consumerMessage start, cacheKey is {}, calBatchId is {}, and dclRecordId is {}, traceId={}, parent traceId={}." , cacheKey, batchId, dclRecordId, RequestContext.get().getTraceId(), parentTraceId);
        DclMultiThreadService dclMultiThreadService = new DclMultiThreadService(cacheKey,batchId,dclRecordId);

        dclMultiThreadService.cal();

        log.info("HCSI_DCLRECORD BatchSocialDclConsumer.consumerMessage end.");
    }
}
