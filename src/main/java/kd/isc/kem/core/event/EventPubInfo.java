/*
 * Immutable result for one subscription of a publish call.
 */
package kd.isc.kem.core.event;

/** Outcome of publishing an event to one subscription. */
public class EventPubInfo {
    /**
     * EventServiceImpl.publish always sets this to true and leaves the message null.
     */
    private final boolean status;
    private final long subId;
    /**
     * The instance id that the queued message carries as fsubinstanceid; it is not the message's
     * own id.
     */
    private final long subInstanceId;
    private final String message;

    public EventPubInfo(boolean status, long subId, long subInstanceId, String message) {
        this.status = status;
        this.subId = subId;
        this.subInstanceId = subInstanceId;
        this.message = message;
    }

    public boolean isStatus() {
        return status;
    }

    public long getSubId() {
        return subId;
    }

    public long getSubInstanceId() {
        return subInstanceId;
    }

    public String getMessage() {
        return message;
    }
}
