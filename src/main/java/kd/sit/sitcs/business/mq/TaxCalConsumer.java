/*
 * Consumes tax calculation messages and dispatches them by operateType (calculate, cancel,
 * terminate) to TaxCalService. It publishes one result item per source data key to the swc
 * kd.swc.hscs.aftertaxcal_queue queue. The public consumeMessage passes a JSON deep copy to the
 * private overload, which may modify it, and keeps the original for publicResultWhenError. That
 * method turns any failure into a reply marking every submitted item as failed.
 */
package kd.sit.sitcs.business.mq;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.message.HRMessageConsumer;
import kd.sit.sitbp.business.util.MQUtil;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.ParamAdapterFactory;
import kd.sit.sitcs.business.api.adapter.TaxCalParamAdapter;
import kd.sit.sitcs.business.api.biz.TaxCalService;

import org.apache.commons.collections.MapUtils;

/**
 * 个税计算MQ消费者。
 */
public class TaxCalConsumer extends HRMessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(TaxCalConsumer.class);

    @Override
    public void consumeMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        LOGGER.info("TaxCalOuterConsumer.onMessage start,messageId = {},resend = {}",messageId,resend);
        Map<String, Object> msgMap = (Map<String, Object>) message;
        String dataBatchKey = MapUtils.getString(msgMap, "dataBatchKey");
        // Falls back to the message id so every reply can be matched to a batch; for example, a
        // message with id m1 and no dataBatchKey is reported with dataBatchKey m1.
        if (StringUtil.isEmpty(dataBatchKey)) {
            msgMap.put("dataBatchKey", messageId);
        }
        try {
            // The JSON round trip yields an independent copy, so items removed and keys put below
            // stay off msgMap, which the error path reads.
            HashMap<String, Object> paramCopy = (HashMap<String, Object>)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(msgMap), HashMap.class);
            consumeMessage(paramCopy,msgMap);
        } catch (Exception ex) {
            LOGGER.error("TaxCalOuterConsumer.consumeMessage error",ex);
            String msg = ex.getMessage();
            // Exceptions without a message are reported with a localized text naming the exception
            // class.
            if(StringUtils.isEmpty(msg)){
                msg = ResManager.loadKDString("发生【{0}】异常，请联系管理员。","BaseResult_0","sit-sitbp-common"
                        ,ex.getClass().getSimpleName());
            }
            publicResultWhenError(msgMap, msg);
        }finally{
            // Acknowledgement sits in finally, so the message is acknowledged after success and
            // after a reported failure alike.
            if(messageAcker!=null){
                messageAcker.ack(messageId);
            }
        }

        LOGGER.info("TaxCalOuterConsumer.onMessage end,messageId = {}",messageId);
    }

    /**
     *  具体消费消息
     * @param params 参数
     * @param rawParams 原始参数
     */
    private void consumeMessage(Map<String, Object> params,Map<String, Object> rawParams) {
        String operateType = MapUtils.getString(params, "operateType");
        String dataBatchKey = MapUtils.getString(params, "dataBatchKey");
        List<Object> data = params.get("data") == null ? Lists.newArrayList() : (List<Object>) params.get("data");

        // An empty or missing data list ends processing silently, with no reply published, for
        // every operation except terminate, which may run without items.
        if (!"terminate".equals(operateType) && CollectionUtils.isEmpty(data)) {
            return;
        }

        BaseResult<TaxCalContext> result = null;
        TaxCalService taxCalService = BizServiceFactory.lookup(TaxCalService.class);
        List<Map<String, Object>> dataResult = Lists.newArrayListWithExpectedSize(data.size());
        Map<String, Object> messageResult = Maps.newHashMapWithExpectedSize(8);
        messageResult.put("calTaskId", params.get("calTaskId"));
        messageResult.put("calBatchId", params.get("calBatchId"));
        if ("calculate".equals(operateType)) {
            boolean complete = MapUtils.getBooleanValue(params, "completeParam", false);
            Map<String, Object> completeParam ;
            // completeParam=true means the sender supplied full parameters; otherwise an adapter
            // chosen by srcType builds them, and an unknown srcType is reported as an unsupported
            // source system for all items.
            if (complete) {
                completeParam = params;
            } else {
                TaxCalParamAdapter adapter = ParamAdapterFactory.getBySrcType(TaxCalParamAdapter.class,(String)params.get("srcType"));
                if (adapter == null) {
                    publicResultWhenError(rawParams,(ResManager.loadKDString("暂不支持{0}系统接入。",
                            "ParamAdapterFactory_1","sit-sitbp-common"
                            ,params.get("srcType"))));
                    return;
                }
                completeParam = adapter.fetchCompleteParam(params);
            }

            // The item list is re-read from completeParam because the adapter may return a
            // different list from the one the message carried.
            data = (List<Object>)completeParam.get("data");
            Iterator<Object> iterator = data.iterator();
            // Items marked success=false are moved from data into dataResult as failures with
            // status 0; a missing flag counts as true. For example, three items with one marked
            // false leave two for calculation and one failed entry.
            while (iterator.hasNext()) {
                Map<String, Object> datum = (Map<String, Object>) iterator.next();
                boolean success = MapUtils.getBooleanValue(datum, "success", true);
                if(!success){
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    dataResult.add(item);
                    item.put("srcDataKey",datum.get("srcDataKey"));
                    item.put("success",false);
                    item.put("message",datum.get("message"));
                    item.put("status","0");
                    iterator.remove();
                }
            }

            // When every item failed in preparation, the failure list is published directly and
            // TaxCalService is not called; the incoming dataBatchKey takes precedence over the one
            // in completeParam.
            if(data.isEmpty()){
                messageResult.put("operateType",operateType);
                messageResult.put("operateKey",completeParam.get("operateKey"));

                if(!StringUtils.isEmpty(dataBatchKey)){
                    messageResult.put("dataBatchKey",dataBatchKey);
                } else {
                    messageResult.put("dataBatchKey",completeParam.get("dataBatchKey"));
                }

                messageResult.put("calTaskId", params.get("calTaskId"));
                messageResult.put("calBatchId", params.get("calBatchId"));

                messageResult.put("data",dataResult);
                MQUtil.publishMessage("swc","kd.swc.hscs.aftertaxcal_queue",messageResult);
                return;
            }

            // Passing the incoming dataBatchKey to the service keeps the key read back from the
            // context equal to the request's.
            if(!StringUtils.isEmpty(dataBatchKey)){
                completeParam.put("dataBatchKey",dataBatchKey);
            }
            result = taxCalService.taxCal(completeParam);
            // 取消
        } else if ("cancel".equals(operateType)) {
            result = taxCalService.cancelTaxCal(params);
            // 终止
        } else if ("terminate".equals(operateType)) {
            result = taxCalService.terminateTaxCal(params);
        }

        // result stays null when operateType matches none of calculate, cancel or terminate, and
        // every item is then reported failed with an unsupported-operation message.
        if (result == null) {
            publicResultWhenError(rawParams,(ResManager.loadKDString("不支持操作类型【{0}】",
                    "TaxCalConsumer_0","sit-sitcs-business"
                    ,operateType)));
            return;
        }
            // A failed service result is reported for all items of the original message, using the
            // service's message.
            if (!result.isSuccess()) {
                data.addAll(dataResult);
                params.put("data",data);
                publicResultWhenError(rawParams,result.getMessage());
                return;
            }
            messageResult.put("data", dataResult);
            messageResult.put("success", true);
            messageResult.put("operateType", operateType);
            TaxCalContext context = result.getData();
            messageResult.put("operateKey", context.getOperateKey());
            messageResult.put("dataBatchKey", context.dataBatchKey());
            context.computeBizMsgIfAbsent(0);
            Map<String, BizMessage> failMsg = context.bizFailMsg();
            Map<String, BizMessage> warnMsg = context.bizWarnMsg();

            Map<Long, List<String>> dataKeyOfTask = context.dataKeyOfTaskMap();
            // With no keys assigned to any task, or a request failed as a whole, every remaining
            // item is reported failed with its own fail message or, if it has none, all context
            // messages joined by line breaks.
            if (CollectionUtils.isEmpty(dataKeyOfTask) || !context.isSuccess()) {
                // not use to cal
                List<String> message = context.getMessage();
                StringBuilder msgBuilder = new StringBuilder();
                if (!CollectionUtils.isEmpty(message)) {
                    for (String msg : message) msgBuilder.append(msg).append("\n");
                }
                String msgTotal = msgBuilder.toString();
                for (Object datum : data) {
                    Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                    dataResult.add(item);
                    String srcDataKey;
                    // Items may be maps holding srcDataKey or plain key values; both become a
                    // string key.
                    if (datum instanceof Map) {
                        srcDataKey = String.valueOf(((Map) datum).get("srcDataKey"));
                    } else {
                        srcDataKey = String.valueOf(datum);
                    }
                    item.put("srcDataKey", srcDataKey);
                    item.put("success", false);
                    BizMessage bizMessage = failMsg.get(srcDataKey);
                    if(bizMessage!=null){
                        item.put("message", bizMessage.getMessage());
                    }else {
                        item.put("message", msgTotal);
                    }
                    item.put("status", "0");
                }
            } else {
                for (Map.Entry<Long, List<String>> entry : dataKeyOfTask.entrySet()) {
                    TaxTaskEntity task = context.getTaskById(entry.getKey());
                    // Successful keys get status 3 when their task is calculated locally, and 2
                    // otherwise, including when the task id is not found.
                    String status = task != null && task.isLocalCal() ? "3" : "2";
                    for (String srcKey : entry.getValue()) {
                        Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                        dataResult.add(item);
                        item.put("srcDataKey", srcKey);
                        // Removing the key from failMsg keeps it out of the leftover loop below,
                        // so no key is reported twice.
                        BizMessage message = failMsg.remove(srcKey);
                        if (message != null) {
                            item.put("success", false);
                            item.put("message",message.getMessage());
                            item.put("status", "0");
                            continue;
                        }
                        item.put("success",true);
                        item.put("status",status);
                        // A warning keeps the item successful but attaches its text as the
                        // message.
                        message = warnMsg.remove(srcKey);
                        if(message!=null){
                            item.put("message",message.getMessage());
                        }
                    }
                }
                // Keys left in failMsg belong to no task in dataKeyOfTask and are added as extra
                // failed entries.
                if(!CollectionUtils.isEmpty(failMsg)){
                    for (Map.Entry<String, BizMessage> entry : failMsg.entrySet()) {
                        Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
                        dataResult.add(item);
                        item.put("srcDataKey", entry.getKey());
                        item.put("success", false);
                        item.put("message", entry.getValue().getMessage());
                        item.put("status", "0");
                    }
                }
            }

        MQUtil.publishMessage("swc","kd.swc.hscs.aftertaxcal_queue",messageResult);
    }

    /**
     * Every entry of the raw data list becomes a failed item with status 0, using the item's own
     * message when it has one and the given message otherwise; an empty given message becomes a
     * localized unknown-error text. Map items supply srcDataKey; other items serve as the key
     * themselves.
     */
    void publicResultWhenError(Map<String,Object> msgMap, String message){
        message = StringUtils.isEmpty(message) ? ResManager.loadKDString("发生未知错误。", "LocalCalTaxCalTask_100", "sit-sitcs-business") : message;
        Map<String, Object> messageResult = Maps.newHashMapWithExpectedSize(8);
        List<Object> data = msgMap.get("data") == null ? Lists.newArrayList() : (List<Object>) msgMap.get("data");
        messageResult.put("success",false);
        messageResult.put("message",message);
        // The reply copies operateType, operateKey, dataBatchKey, calTaskId and calBatchId from
        // the request so the receiver can match it.
        messageResult.put("operateType",msgMap.get("operateType"));
        messageResult.put("operateKey",msgMap.get("operateKey"));
        messageResult.put("dataBatchKey",msgMap.get("dataBatchKey"));
        messageResult.put("calTaskId",msgMap.get("calTaskId"));
        messageResult.put("calBatchId",msgMap.get("calBatchId"));

        List<Map<String, Object>> dataResult = Lists.newArrayListWithExpectedSize(data.size());
        messageResult.put("data",dataResult);

        for (Object datum : data) {
            Map<String, Object> item = Maps.newHashMapWithExpectedSize(4);
            dataResult.add(item);
            Object msgTemp = message;
            if(datum instanceof Map){
                Map<String, Object> map = (Map<String, Object>)datum;
                item.put("srcDataKey",map.get("srcDataKey"));
                Object msg = map.get("message");
                if(msg!=null){
                    // 空对象直接取父级的消息
                    msgTemp = msg;
                }
            }else{
                item.put("srcDataKey",datum);
            }
            item.put("success",false);
            item.put("message",msgTemp);
            item.put("status","0");
        }

        MQUtil.publishMessage("swc","kd.swc.hscs.aftertaxcal_queue",messageResult);
    }
}
