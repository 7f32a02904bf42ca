// Stand-in for the integration platform: runs on each imported record.
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public interface PostHandler {
    void handle(DynamicObject o);
}
