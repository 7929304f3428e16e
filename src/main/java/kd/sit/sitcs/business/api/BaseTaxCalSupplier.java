/*
 * Resolves the calculation task for a tax task by looking up an extension of the given supplier
 * interface and letting it build the task.
 */
package kd.sit.sitcs.business.api;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ExtensionFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.task.BaseTaxCalTask;

public interface BaseTaxCalSupplier {

    static BaseTaxCalTask supply(Class<? extends BaseTaxCalSupplier> clazz, TaxTaskEntity taskEntity,
                                 TaxCalContext taxCalContext, List<?> keys) {
        BaseTaxCalTask task;
        BaseTaxCalSupplier extension = null;
        try {
            ExtensionFactory<? extends BaseTaxCalSupplier> extensionFactory = ExtensionFactory.getExtensionFacotry(clazz);
            // The extension key is the interface's simple name followed by the task type, so each
            // task type needs its own registered extension.
            extension = extensionFactory.getExtension(clazz.getSimpleName() + taskEntity.getTaxTaskType());
            task = extension.supply(taxCalContext, taskEntity, keys);
        } catch (Exception e) {
            // An error of a registered extension's supply is its own; only a missing one is unsupported.
            if (extension != null) {
                throw e;
            }
            throw new KDBizException(ResManager.loadKDString("不支持的任务类型", "TaxCalTaskSupplier_100", "sit-sitcs-business"));
        }
        return task;
    }

    BaseTaxCalTask supply(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, List<?> keys);
}
