// Stand-in for the integration platform: request contexts.
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;

public class ContextUtil {
    /** A new context of the user in the account and tenant (it is not made current). */
    public static RequestContext createRequestContext(String accountId, String tenantId, String userId, String userName) {
        RequestContext rc = new RequestContext();
        rc.setAccountId(accountId);
        rc.setTenantId(tenantId);
        rc.setUserId(userId);
        rc.setUserName(userName);
        return rc;
    }
}
