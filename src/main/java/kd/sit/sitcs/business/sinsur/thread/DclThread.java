/*
 * Runs one declaration calculation batch on the current thread. It is not a Runnable: the owner
 * invokes call() itself. call() restores the caller's request context with the given trace id,
 * logs the parent and current trace ids together with the batch id, then picks a declare service
 * by the DTO's modify type and runs it. The cache key, batch id, file ids and the Long-keyed table
 * are passed unchanged to whichever service is chosen.
 */
package kd.sit.sitcs.business.sinsur.thread;

import com.google.common.collect.Table;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitcs.business.sinsur.dcl.service.DclAdjustBaseService;
import kd.sit.sitcs.business.sinsur.dcl.service.DclDecreaseService;
import kd.sit.sitcs.business.sinsur.dcl.service.DclIncreaseService;
import kd.sit.sitcs.business.sinsur.dcl.service.DclModifyService;
import kd.sit.sitcs.business.sinsur.dcl.service.DclService;

public class DclThread {

    private static final Log log = LogFactory.getLog(DclThread.class);

    private RequestContext context;
    private DclRecordCalDTO dclRecordCalDTO;
    private List<Long> fileBoIds;
    private String cacheKey;
    private String batchId;

    private Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable;

    private String traceId;

    public DclThread(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, RequestContext context, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable, String traceId) {
        this.cacheKey = cacheKey;
        this.batchId = batchId;
        this.dclRecordCalDTO = dclRecordCalDTO;
        this.fileBoIds = fileBoIds;
        this.context = context;
        this.insurTypeIdPropIdAndItemIdTable = insurTypeIdPropIdAndItemIdTable;
        this.traceId = traceId;
    }

    public void call() {

        // Without a trace id the current thread's context is left as it is, so nothing of
        // this.context is copied onto the thread.
        if(traceId != null) {
            RequestContext.copyAndSet(this.context);
            RequestContext.get().setTraceId(traceId);
            RequestContextThreadBinder.bind(RequestContext.get());
        }
        // When traceId was null, the "current" value comes from whatever context the thread
        // already held, which may differ from the parent's.
        log.info("DclThread.call start, parent traceId={}, this.batchId={}, current thread traceId={}",
                this.context.getTraceId(), batchId, RequestContext.get().getTraceId());

        String modifyType = dclRecordCalDTO.getModifyType();
        DclService service;
        // Switching on a String throws NullPointerException when the modify type is null, before
        // any service is built.
        switch (modifyType) {
            case "A":
                service = new DclIncreaseService(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
                break;
            case "B":
                service = new DclDecreaseService(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
                break;
            case "C":
                service = new DclAdjustBaseService(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
                break;
            case "D":
                service = new DclModifyService(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
                break;
            default:
                // Any other code, for example "E", ends the call quietly: no service runs and
                // nothing beyond the start line is logged.
                return;
        }

        service.execute();

    }
}
