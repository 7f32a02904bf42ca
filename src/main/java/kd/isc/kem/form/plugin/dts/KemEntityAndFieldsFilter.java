/*
 * Adds entries to the map returned by EntityAndFieldsFilter.getIgnoredMap() when the class loads.
 * Each entry maps an entity to the fields to skip during import and export, here for
 * kem_actiontype and kem_sub_open. Callers trigger that class load through the empty init().
 */
package kd.isc.kem.form.plugin.dts;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.isc.iscb.platform.core.dts.EntityAndFieldsFilter;

/**
 * 导入导出 实体 和 属性字段 过滤器
 */
public class KemEntityAndFieldsFilter {
	private KemEntityAndFieldsFilter() {
		throw new UnsupportedOperationException();
	}

	// 忽略的实体和字段。 实体--->实体字段s
	private static final Map<String, Set<String>> ignoredMap = EntityAndFieldsFilter.getIgnoredMap();

	static {
		ignoredMap.put("kem_actiontype", Stream.of("actionconfigform").collect(Collectors.toSet()));
		// KemSubOpenPostHandler also nulls these same four key fields on import.
		ignoredMap.put("kem_sub_open", Stream.of("cypky", "fcypky", "signsecretkey", "fsignsecretkey").collect(Collectors.toSet()));
	}

	public static void init() {
		// 放置static 代码块的初始化方法
	}

	private static Map<String, Set<String>> getIgnoredMap() {
		return ignoredMap;
	}

	@SuppressWarnings("unused")
	private void notUse() {
		ignoredMap.clear();
	}
}
