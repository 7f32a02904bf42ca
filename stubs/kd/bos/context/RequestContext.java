// Stand-in for the host platform: the current request's user, account, tenant and session.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    /**
     * One context is shared by every thread and replaced as a whole by set. On the platform, each
     * request thread sees its own context.
     */
    private static volatile RequestContext current = createDefault();
    private String accountId;
    private String tenantId;
    private String userId;
    private String userName;
    private String globalSessionId = UUID.randomUUID().toString().replace("-", "");

    private static RequestContext createDefault() {
        RequestContext rc = new RequestContext();
        rc.setAccountId("1");
        rc.setTenantId("kem");
        rc.setUserId("1");
        rc.setUserName("administrator");
        return rc;
    }

    public static RequestContext get() {
        return current;
    }

    static void set(RequestContext rc) {
        current = rc == null ? createDefault() : rc;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null ? 0L : Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
