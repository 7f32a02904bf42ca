/*
 * Checks whether any kind of value is empty: text, collections, maps and arrays.
 */
package kd.isc.kem.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtil {
    /** null, blank text, an empty collection, map or array. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            // Text that is only whitespace counts as empty.
            return o.toString().trim().isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        // Any other object, and any array with elements, counts as not empty.
        return o.getClass().isArray() && Array.getLength(o) == 0;
    }
}
