// Stand-in for the platform's operation service: runs the save and delete operations on the store (also
// hcsi_calperson's "donothing_calpersonrecalsave", whose form plug-in saves the bills); any other operation
// key runs no business rule and succeeds.
package kd.bos.service.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : rows) {
            try {
                if ("save".equals(opKey) || "donothing_calpersonrecalsave".equals(opKey)) {
                    Store.save(row);
                } else if ("delete".equals(opKey)) {
                    Store.delete(row.getDataEntityType().getName(), row.getLong("id"));
                }
                result.getSuccessPkIds().add(row.getPkValue());
            } catch (RuntimeException e) {
                result.getAllErrorOrValidateInfo().add(error(row.getPkValue(), e));
            }
        }
        return result;
    }

    public OperationResult localInvokeOperation(String opKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            if ("delete".equals(opKey)) {
                Store.delete(entity, ((Number) pk).longValue());
            }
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
