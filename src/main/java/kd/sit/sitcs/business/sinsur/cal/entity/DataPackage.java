/*
 * Holds the input of one social insurance calculation slice: the app cache region (record id) and
 * batch key it came from, the social task and generation report it belongs to, the insured
 * period's end date, the calculation type ("1" = task calculation on the pool, other types run
 * inline) and the map from insurance-file business id to the detail naming the file version to
 * calculate. It is the read-only counterpart of ResultPackage and is never cached.
 */
package kd.sit.sitcs.business.sinsur.cal.entity;

import java.util.Date;
import java.util.Map;

import kd.sit.sitbp.common.entity.social.CalSocialDetailDTO;

/**
 * 数据集参数
 *
 */
public class DataPackage {

    private final String recordId;
    private final String batchId;
    /**
     * 社保任务id
     */
    private final Long taskId;
    /**
     * 生成记录id
     */
    private final Long reportId;
    private final Date periodEndDate;
    private final String calType;
    /**
     * key:保险档案bo,value:本批次计算的档案版本信息
     */
    private final Map<Long, CalSocialDetailDTO> insuredFileBoIdVersionMap;

    public DataPackage(String recordId, String batchId, Long taskId, Long reportId, Date periodEndDate,
            String calType, Map<Long, CalSocialDetailDTO> insuredFileBoIdVersionMap) {
        this.recordId = recordId;
        this.batchId = batchId;
        this.taskId = taskId;
        this.reportId = reportId;
        this.periodEndDate = periodEndDate;
        this.calType = calType;
        this.insuredFileBoIdVersionMap = insuredFileBoIdVersionMap;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getBatchId() {
        return batchId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public Long getReportId() {
        return reportId;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public String getCalType() {
        return calType;
    }

    public Map<Long, CalSocialDetailDTO> getInsuredFileBoIdVersionMap() {
        return insuredFileBoIdVersionMap;
    }
}
