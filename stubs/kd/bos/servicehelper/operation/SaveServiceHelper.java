// Stand-in for the host platform: saving to the entity store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.data.Store;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            Store.save(o);
        }
        return objects;
    }

    /**
     * The entity and option arguments are ignored and success is always true, since nothing is
     * validated before saving.
     */
    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : save(objects)) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        result.setSuccess(true);
        return result;
    }
}
