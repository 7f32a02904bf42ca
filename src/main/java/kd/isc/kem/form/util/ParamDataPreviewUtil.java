/*
 * Nests flat parameter rows into a map by following pid to id, starting from pid 0; each key is a
 * row's paraname.
 */
package kd.isc.kem.form.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Sample payload of an event's parameter rows (entry entryKey): names nested by pid, leaves null. */
public class ParamDataPreviewUtil {
    private ParamDataPreviewUtil() {
    }

    public static Object getCustomParams(String entryKey, DynamicObjectCollection rows) {
        return rows == null ? new LinkedHashMap<String, Object>() : children(0L, rows);
    }

    /**
     * Every level rescans all rows. A childless row maps to null, a repeated name at one level
     * keeps its last row, and a row whose id equals its pid is skipped so it cannot recurse into
     * itself.
     */
    private static Map<String, Object> children(long pid, DynamicObjectCollection rows) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            if (row.getLong("pid") == pid && id != pid) {
                Map<String, Object> sub = children(id, rows);
                map.put(row.getString("paraname"), sub.isEmpty() ? null : sub);
            }
        }
        return map;
    }
}
