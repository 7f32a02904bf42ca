/*
 * Integer message type codes stored in ftype.
 */
package kd.isc.kem.core.queue;

import kd.isc.kem.common.exception.KemErrorCode;
import kd.isc.kem.common.exception.KemException;

/** Message types of the queue (ftype). */
public enum KemQueueType {
    EVENT(1), TARGET(3);

    private final int type;

    KemQueueType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Unlike priorities, an unknown code throws KemException with UnknownType and the message
     * "queue type N", where N is the code.
     */
    public static KemQueueType getQueueType(int type) {
        for (KemQueueType t : values()) {
            if (t.type == type) {
                return t;
            }
        }
        throw new KemException(KemErrorCode.UnknownType, "queue type " + type);
    }
}
