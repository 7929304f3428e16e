// Stand-in for the platform's operation service: save (and hcsi_calperson's saving "donothing_calpersonrecalsave"), delete.
package kd.bos.service.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    /**
     * Only the two save keys are accepted, and option is ignored; each row is stored directly,
     * with none of the validators or plug-ins the platform's operation would run.
     */
    public OperationResult localInvokeOperation(String opKey, DynamicObject[] rows, OperateOption option) {
        if (!"save".equals(opKey) && !"donothing_calpersonrecalsave".equals(opKey)) {
            throw new IllegalArgumentException("operation not supported on rows: " + opKey);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows) {
            try {
                Store.save(row);
                result.getSuccessPkIds().add(row.getPkValue());
            } catch (RuntimeException e) {
                result.getAllErrorOrValidateInfo().add(error(row.getPkValue(), e));
            }
        }
        return result;
    }

    public OperationResult localInvokeOperation(String opKey, String entity, Object[] pks, OperateOption option) {
        if (!"delete".equals(opKey)) {
            throw new IllegalArgumentException("operation not supported on ids: " + opKey);
        }
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            Store.delete(entity, ((Number) pk).longValue());
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }

    private static IOperateInfo error(Object pk, RuntimeException e) {
        return new IOperateInfo() {
            public String getMessage() {
                return String.valueOf(e.getMessage());
            }

            public Object getPkValue() {
                return pk;
            }
        };
    }
}
