/*
 * Template for the calculation steps: handleData runs prepareData, dealData and returnData in that
 * order and returns the rows returnData yields. Subclasses keep their working state in fields, so
 * each step relies on the one before. The data and result packages are held here so that one
 * service can pass the same pair to the next. Any exception in the three steps is logged,
 * exceptionResultDeal is called, and handleData returns null instead of throwing.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.constants.SocialDetailCalConstants;
import kd.sit.sitbp.common.entity.social.SocialDetailDTO;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;

/**
 * 高级计算接口，每个高级功能的计算都需要继承该抽象类
 *
 */
public abstract class BaseCalService implements ICalService,SITEntityConstants,SITBaseConstants, SocialDetailCalConstants {

    /**
     * Shared by all subclasses, so log lines carry this class name whichever service wrote them.
     */
    protected static final Log log = LogFactory.getLog(BaseCalService.class);
    /**
     * 数据集
     */
    private DataPackage dataPackage;
    /**
     * 结果集
     */
    private ResultPackage resultPackage;

    protected Set<Long> welfareTypeIdSet;

    /**
     * Only used in log output here and passed on to chained services; it has to be set before
     * handleData for the start log line to show it.
     */
    protected String cacheSaveKey;

    public BaseCalService(DataPackage dataPackage, ResultPackage resultPackage, Set<Long> welfareTypeIdSet) {
        this.dataPackage = dataPackage;
        this.resultPackage = resultPackage;
        this.welfareTypeIdSet = welfareTypeIdSet;
    }

    /**
     * 执行相关的步骤，包括数据准备，处理和数据最终返回
     *
     * @return 处理结果，发生异常时为null
     */
    public final List<SocialDetailDTO> handleData() {
        // Logged before the try, so it appears even when a step later fails.
        log.info("SIT_HCSI_SINSURTASK BaseCalService.handleData start handle Data, cacheSaveKey is {}",cacheSaveKey);
        try{
            // 准备数据
            prepareData();
            // 处理数据
            dealData();
            // 封装数据并传递
            return returnData();
        }
        catch (Exception e) {
            log.error("SIT_HCSI_SINSURTASK BaseCalService.handleData cal error :", e);
            // Runs only after a step has thrown; rows already put into the result package stay
            // there.
            exceptionResultDeal();
        }
        log.info("SIT_HCSI_SINSURTASK BaseCalService.handleData end handle Data");
        // Reached only through the catch path, since the try block returns on success.
        return null;
    }

    /**
     * 当整个流程发生异常时对结果处理进行处理
     */
    abstract void exceptionResultDeal();

    public DataPackage getDataPackage() {
        return dataPackage;
    }

    public void setDataPackage(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
    }

    public ResultPackage getResultPackage() {
        return resultPackage;
    }

    public void setResultPackage(ResultPackage resultPackage) {
        this.resultPackage = resultPackage;
    }

    public void setCacheSaveKey(String cacheSaveKey) {
        this.cacheSaveKey = cacheSaveKey;
    }

}
