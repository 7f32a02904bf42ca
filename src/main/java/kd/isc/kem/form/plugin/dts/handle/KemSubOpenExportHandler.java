/*
 * Export handler for kem_sub_open that excludes the subid field of the openeventsubdetl entry from
 * exported data and returns null for indirect references.
 */
package kd.isc.kem.form.plugin.dts.handle;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dts.handler.export.ExportHandler;

public class KemSubOpenExportHandler implements ExportHandler {

	@Override
	public String getEntityName() {
		return "kem_sub_open";
	}

	@Override
	public List<DynamicObject> getInDirectRefs(DynamicObject o) {
		return null;
	}

	@Override
	public Set<String> getExcludedFields() {
		// A new set is built on each call.
		return Stream.of("openeventsubdetl.subid").collect(Collectors.toSet());
	}
}
