// Stand-in for the integration platform: null-safe value conversions.
package kd.bos.isc.util.dt;

import java.math.BigDecimal;

public class D {
    public static String s(Object o) {
        return o == null ? null : o.toString();
    }

    public static long l(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String t = o == null ? "" : o.toString().trim();
        return t.isEmpty() ? 0L : new BigDecimal(t).longValue();
    }

    public static int i(Object o) {
        return (int) l(o);
    }
}
