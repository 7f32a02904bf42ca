package kd.isc.kem.form.plugin.dts.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dts.handler.PostHandler;
import kd.isc.kem.core.event.KemEventFactory;

/** An imported event takes effect: the event service drops its cached events. */
public class KemEventPostHandler implements PostHandler {
    @Override
    public void handle(DynamicObject o) {
        KemEventFactory.getEventService().clearCache();
    }
}
