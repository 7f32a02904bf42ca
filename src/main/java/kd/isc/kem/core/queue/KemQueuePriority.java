/*
 * Integer priority codes stored in fpriority: higher means more urgent.
 */
package kd.isc.kem.core.queue;

/** Message priorities of the queue (fpriority). */
public enum KemQueuePriority {
    LOW(0), NORMAL(1), HIGH(2);

    private final int priority;

    KemQueuePriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Unknown codes fall back to NORMAL instead of failing; for example, 7 gives NORMAL.
     */
    public static KemQueuePriority getPriority(int priority) {
        for (KemQueuePriority p : values()) {
            if (p.priority == priority) {
                return p;
            }
        }
        return NORMAL;
    }
}
