/*
 * Base class for saving calculated social-insurance results. save runs the subclass's detail save
 * in a new transaction and then updates the report; being final, that order cannot be overridden.
 */
package kd.sit.sitcs.business.sinsur.save;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitbp.common.constants.SocialDetailCalConstants;

/**
 * 核算结果保存父类
 *
 */
public abstract class BaseDataSave implements SITBaseConstants, SITEntityConstants,SocialDetailCalConstants {
    private static final Log log = LogFactory.getLog(BaseDataSave.class);

    /**
     * 保存社保明细数据
     */
    protected abstract void saveSocialDetail();
    protected abstract void updateSocialDetailReport();


    /**
     * 保存入口
     */
    public final void save() {
        TXHandle txHandle = TX.requiresNew();
        try {
            log.info("save begin");
            saveSocialDetail();
        } catch (Exception e) {
            // Any failure marks the transaction for rollback and is rethrown as a KDBizException
            // carrying the original message.
            txHandle.markRollback();
            log.error("save error", e);
            throw new KDBizException(ResManager.loadKDString("保存异常：{0}", "BaseDataSave_0", "sit-sitcs-business",  e.getMessage()));
        } finally {
            txHandle.close();
            // Runs after the handle is closed, so it is outside that transaction, and it runs
            // whether or not the detail save succeeded.
            updateSocialDetailReport();
        }
    }
}
