/*
 * A plain bean that Jackson writes through its getters. KemQueue.currentContext fills all four
 * fields from the request context, so the fctx JSON has the keys userId, userName, accountId and
 * tenantId.
 */
package kd.isc.kem.core.queue;

/** The publishing caller's context, kept as JSON with a queued message (fctx). */
public class KemQueueRequestContext {
    /**
     * Kept as text; KemQueue converts the numeric user id with String.valueOf.
     */
    private String userId;
    private String userName;
    private String accountId;
    private String tenantId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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
}
