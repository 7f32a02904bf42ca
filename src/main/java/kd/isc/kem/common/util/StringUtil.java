/*
 * Blank-aware string checks: null or whitespace-only text counts as empty.
 */
package kd.isc.kem.common.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
