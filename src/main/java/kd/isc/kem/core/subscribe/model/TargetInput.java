package kd.isc.kem.core.subscribe.model;

import java.util.Map;

/** Input of a target node (stored as JSON in the node log's input); data holds originalData. */
public class TargetInput {
    private long subId;
    private long targetId;
    private Map<String, Object> data;

    public long getSubId() {
        return subId;
    }

    public void setSubId(long subId) {
        this.subId = subId;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
