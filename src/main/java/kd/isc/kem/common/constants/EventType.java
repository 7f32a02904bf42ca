/*
 * Maps the integer event type codes stored on records to enum values, and maps them back.
 */
package kd.isc.kem.common.constants;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.kem.common.exception.KemErrorCode;
import kd.isc.kem.common.exception.KemException;

/** Event types, by the code stored in the event's and trigger log's eventtype. */
public enum EventType {
    SDK(1), WebHook(2), BizObject(5);

    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Searches the values one by one. A code with no match, such as 3, raises KemException with
     * UnknownType and a localized message instead of returning null.
     */
    public static EventType getEventType(int code) {
        for (EventType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        throw new KemException(KemErrorCode.UnknownType, ResManager.loadKDString("未知的事件类型：%s", "EventType_0", "isc-kem-formplugin", code));
    }
}
