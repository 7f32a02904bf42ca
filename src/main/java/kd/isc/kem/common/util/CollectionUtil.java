/*
 * Emptiness checks that treat null as empty. isNotEmpty and notEmpty give the same result for a
 * collection, and a map is empty exactly when it is null or has no entries.
 */
package kd.isc.kem.common.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean notEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean notEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }
}
