/*
 * Consumes the module's own kd.sit.sitcs.taxcal_queue messages, which ask for the local calculation
 * of source data after a batch (e.g. a cancel) changed it. The message's "data" maps each task id to
 * "fileId:srcKey" entries; it is regrouped as task id -> file id -> source keys, the shape
 * TaxCalInnerHandler reads, and handed to TaxCalService.triggerCalculate. Failures are logged and the
 * message is always acknowledged.
 */
package kd.sit.sitcs.business.mq;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitcs.business.api.biz.TaxCalService;

public class TaxCalInnerConsumer extends HRMessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(TaxCalInnerConsumer.class);

    @Override
    public void consumeMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        try {
            Map<String, Object> params = new HashMap<>((Map<String, Object>) message);
            Map<Long, Map<Long, Set<String>>> srcOfFileOfTask = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) params.get("data")).entrySet()) {
                Map<Long, Set<String>> srcOfFile = srcOfFileOfTask.computeIfAbsent(Long.valueOf(String.valueOf(entry.getKey())), k -> new HashMap<>());
                for (Object fileAndKey : (Iterable<?>) entry.getValue()) {
                    String[] parts = String.valueOf(fileAndKey).split(":", 2);
                    srcOfFile.computeIfAbsent(Long.valueOf(parts[0]), k -> new LinkedHashSet<>()).add(parts[1]);
                }
            }
            params.put("data", srcOfFileOfTask);
            BizServiceFactory.lookup(TaxCalService.class).triggerCalculate(params);
        } catch (Exception ex) {
            LOGGER.error("TaxCalInnerConsumer.consumeMessage error", ex);
        } finally {
            if (messageAcker != null) {
                messageAcker.ack(messageId);
            }
        }
    }
}
