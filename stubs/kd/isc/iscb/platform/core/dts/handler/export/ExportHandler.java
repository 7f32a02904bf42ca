// Stand-in for the integration platform: export rules of one entity.
package kd.isc.iscb.platform.core.dts.handler.export;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface ExportHandler {
    String getEntityName();

    List<DynamicObject> getInDirectRefs(DynamicObject o);

    /** Fields left out of the export: "field" or "entry.field". */
    Set<String> getExcludedFields();
}
