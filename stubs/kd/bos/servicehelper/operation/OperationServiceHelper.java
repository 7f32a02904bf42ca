// Stand-in for the host platform: operations on stored objects (submit -> status B, unsubmit -> A,
// enable/disable, delete, save; others change nothing).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.data.Store;

public class OperationServiceHelper {
    /**
     * The option argument is ignored and no validation runs here, so every stored pk succeeds; a
     * pk with no stored record is skipped, which makes success false.
     */
    public static OperationResult executeOperate(String operation, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject o = Store.load(entity, pk);
            if (o == null) {
                continue;
            }
            switch (operation) {
                case "delete":
                    Store.delete(entity, pk);
                    break;
                case "submit":
                    o.set("status", "B");
                    break;
                case "unsubmit":
                    o.set("status", "A");
                    break;
                case "enable":
                    o.set("enable", "1");
                    break;
                case "disable":
                    o.set("enable", "0");
                    break;
                default:
                    break;
            }
            if (!"delete".equals(operation)) {
                Store.save(o);
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        result.setSuccess(result.getSuccessPkIds().size() == pks.length);
        return result;
    }
}
