// Stand-in for the integration platform: fields left out of import and export.
package kd.isc.iscb.platform.core.dts;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EntityAndFieldsFilter {
    private static final Map<String, Set<String>> IGNORED = new ConcurrentHashMap<>();

    /** Entity name -> its fields left out; modules register into it. */
    public static Map<String, Set<String>> getIgnoredMap() {
        return IGNORED;
    }
}
