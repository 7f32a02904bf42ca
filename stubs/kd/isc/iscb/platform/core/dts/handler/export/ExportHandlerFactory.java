// Stand-in for the integration platform: export handlers, registered as PostHandlerFactory's.
package kd.isc.iscb.platform.core.dts.handler.export;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExportHandlerFactory {
    private static final Map<String, String> HANDLERS = new ConcurrentHashMap<>();

    /** Entity name -> class name of its ExportHandler; modules register into it. */
    public static Map<String, String> getHandlers() {
        return HANDLERS;
    }

    /** The registered handler of the entity, or null. */
    public static ExportHandler getHandler(String entity) {
        String name = HANDLERS.get(entity);
        try {
            return name == null ? null : (ExportHandler) Class.forName(name).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
