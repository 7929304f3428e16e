/*
 * Runs one batch of social insurance detail calculation on a worker thread. The constructor
 * captures the caller's request context, data package, period record, welfare type ids and trace
 * id. calSocialDetails() restores that context on the current thread, builds a SocialDetailService
 * over a fresh ResultPackage and returns the details from handleData(). run() throws that list
 * away, so callers that need the details call calSocialDetails() directly. setCacheSaveKey must be
 * called before calSocialDetails() for the key to reach the service.
 */
package kd.sit.sitcs.business.sinsur.thread;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.business.sinsur.cal.service.BaseCalService;
import kd.sit.sitcs.business.sinsur.cal.service.SocialDetailService;

public class CalThread implements Runnable {
    /**
     * 上下文对象
     */
    private RequestContext context;
    /**
     * 数据包对象
     */
    private DataPackage dataPackage;
    /**
     * 社保期间单
     */
    private DynamicObject insuredPeriodDy;

    /**
     * 待生成明细的福利类型
     */
    private Set<Long> welfareTypeIdSet;

    /**
     * 分批计算数据缓存的key
     */
    private String cacheSaveKey;

    private String traceId;
    /**
     * 线程计算构造函数
     *
     * @param dataPackage   数据包对象
     * @param insuredPeriod 社保缴纳期间单
     * @param context       上下文对象
     */
    public CalThread(DataPackage dataPackage, DynamicObject insuredPeriod, RequestContext context, Set<Long> welfareTypeIdSet, String traceId) {
        this.context = context;
        this.dataPackage = dataPackage;
        this.insuredPeriodDy = insuredPeriod;
        this.welfareTypeIdSet = welfareTypeIdSet;
        this.traceId = traceId;
    }

    @Override
    public void run() {
        calSocialDetails();
    }

    public List<SocialDetailDTO> calSocialDetails() {
        // A trace id is set and bound only when one was supplied; with null the thread just gets
        // a copy of the context.
        if(traceId != null) {
            RequestContext.copyAndSet(this.context);
            RequestContext.get().setTraceId(traceId);
            RequestContextThreadBinder.bind(RequestContext.get());
        } else {
            RequestContext.copyAndSet(this.context);
        }
        // Each call gets its own ResultPackage, so results are never shared between threads
        // running different batches.
        ResultPackage resultPackage = new ResultPackage();
        BaseCalService socialDetailService = new SocialDetailService(dataPackage, resultPackage, insuredPeriodDy, welfareTypeIdSet);
        // Stays null unless setCacheSaveKey was called before this method ran.
        socialDetailService.setCacheSaveKey(cacheSaveKey);
        return socialDetailService.handleData();
    }

    public void setCacheSaveKey(String cacheSaveKey) {
        this.cacheSaveKey = cacheSaveKey;
    }
}
