/*
 * Gives a new KemQueue for a name on each call. The two names separate event messages from target
 * messages.
 */
package kd.isc.kem.core.queue;

public class KemQueueFactory {
    public static final String EVENT_QUEUE = "kem_event_queue";
    public static final String TARGET_QUEUE = "kem_target_queue";

    public static KemQueue getQueue(String name) {
        return new KemQueue(name);
    }
}
