/*
 * Export handler for kem_subscribe_src that excludes the actiontype field of target_entry and the
 * event_bus field from exported data, and returns null for indirect references.
 */
package kd.isc.kem.form.plugin.dts.handle;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dts.handler.export.ExportHandler;

public class KemSubscribeSrcExportHandler implements ExportHandler {
	@Override
	public String getEntityName() {
		return "kem_subscribe_src";
	}

	@Override
	public List<DynamicObject> getInDirectRefs(DynamicObject o) {
		return null;
	}

	@Override
	public Set<String> getExcludedFields() {
		// KemSubscribeExportHandler uses the same exclusions.
		return Stream.of("target_entry.actiontype", "event_bus").collect(Collectors.toSet());
	}
}
