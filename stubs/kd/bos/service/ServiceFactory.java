// Stand-in for the host platform: services by interface.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.message.api.IMessageCenterService;
import kd.bos.workflow.message.api.MessageCenterService;

/**
 * Registers only the message center; other types give null.
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put(IMessageCenterService.class, new MessageCenterService());
    }

    public static Object getService(Class<?> type) {
        return SERVICES.get(type);
    }
}
