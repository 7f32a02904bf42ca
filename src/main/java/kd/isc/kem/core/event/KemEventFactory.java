/*
 * Holds one shared EventServiceImpl, so every caller uses the same event cache.
 */
package kd.isc.kem.core.event;

public class KemEventFactory {
    private static final EventServiceImpl SERVICE = new EventServiceImpl();

    public static EventServiceImpl getEventService() {
        return SERVICE;
    }
}
