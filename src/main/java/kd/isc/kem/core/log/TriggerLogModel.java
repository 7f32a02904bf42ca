/*
 * A mutable holder passed to KemEventTriggerLogHelper.fail, which reads the log id and the
 * exception.
 */
package kd.isc.kem.core.log;

/** What is recorded on a trigger log row. */
public class TriggerLogModel {
    private long triggerLogId;
    private String requestId;
    /**
     * Its stack trace becomes the row's error text; it may be null.
     */
    private Throwable ex;

    public long getTriggerLogId() {
        return triggerLogId;
    }

    public void setTriggerLogId(long triggerLogId) {
        this.triggerLogId = triggerLogId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Throwable getEx() {
        return ex;
    }

    public void setEx(Throwable ex) {
        this.ex = ex;
    }
}
