package kd.isc.kem.core.subscribe.model;

import java.util.Map;

/** Output of a node of a subscription instance (stored as JSON in the node log's output). */
public class NodeOutput {
    private Map<String, Object> data;

    public NodeOutput() {
    }

    public NodeOutput(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
