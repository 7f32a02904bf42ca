// Stand-in for the integration platform: collection checks.
package kd.bos.openapi.common.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }
}
