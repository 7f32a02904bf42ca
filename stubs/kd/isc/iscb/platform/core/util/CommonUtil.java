// Stand-in for the integration platform: operation result check.
package kd.isc.iscb.platform.core.util;

import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.except.IscBizException;

public class CommonUtil {
    /** Throws IscBizException with the result's message when the operation failed. */
    public static void check(OperationResult result) {
        if (result == null || !result.isSuccess()) {
            String msg = result == null ? null : result.getMessage();
            throw new IscBizException(msg == null ? "Operation failed." : msg);
        }
    }
}
