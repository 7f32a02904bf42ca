// Stand-in for the integration platform: export file names.
package kd.bos.openapi.form.util;

public class ExportUtil {
    /** Removes characters not allowed in file names. */
    public static String removeIllegalChar(String name) {
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\s]", "");
    }
}
