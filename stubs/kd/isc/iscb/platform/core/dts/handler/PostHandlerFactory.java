// Stand-in for the integration platform: handlers run on imported records.
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PostHandlerFactory {
    private static final Map<String, String> HANDLERS = new ConcurrentHashMap<>();

    /** Entity name -> class name of its PostHandler; modules register into it. */
    public static Map<String, String> getHandlers() {
        return HANDLERS;
    }

    /** The registered handler of the entity, or null. */
    public static PostHandler getHandler(String entity) {
        String name = HANDLERS.get(entity);
        try {
            return name == null ? null : (PostHandler) Class.forName(name).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
