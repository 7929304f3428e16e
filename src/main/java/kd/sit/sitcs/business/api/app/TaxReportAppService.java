/*
 * Service contract for tax calculation reports, resolved per application id as appId plus
 * "TaxReportAppService". It builds reports and task records from the shared TaxCalContext for a
 * CalOpTypeEnum operation, clones a task record for a guide operation, and reads or changes a
 * report's status by report id string.
 */
package kd.sit.sitcs.business.api.app;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * @Description 个税报告AppService接口
 */
public interface TaxReportAppService extends BizService {

    /**
     * The factory result is cast without a null check, so an unregistered id leads wherever the
     * factory's lookup result leads.
     */
    static TaxReportAppService lookUpSitAppReportService(String serviceAppId) {
        return (TaxReportAppService) (BizServiceFactory.lookup(serviceAppId + "TaxReportAppService"));
    }

    /**
     * 更新计算报告信息
     */
    void generateTaxCalReport(TaxCalContext taxCalContext, List<TaxTaskEntity> taskEntityList, CalOpTypeEnum opType);

    /**
     * 生成计算记录信息
     *
     * @param taxCalContext 计算上下文
     * @param opType        操作类型
     */
    void generateTaxTaskRecord(TaxCalContext taxCalContext, CalOpTypeEnum opType);

    /**
     * 克隆任务记录
     *
     * @param taxTaskRecord 任务记录
     * @param opEnum        操作类型
     * @return DynamicObject
     */
    DynamicObject cloneTaxTaskRecord(DynamicObject taxTaskRecord, TaxTaskGuideOpEnum opEnum);

    /**
     * 更新报告状态
     *
     * @param operateKey 操作标志
     * @param status     修改状态
     */
    void updateReportStatus(String operateKey, String status);

    /**
     * 查询报告状态
     *
     * @param operateKey 操作标志
     */
    String reportStatus(String operateKey);
}
