// Stand-in for the host platform: host settings (system properties over defaults).
package kd.bos.util;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationUtil {
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("env.type", "dev");
    }

    public static String getString(String key) {
        return System.getProperty(key, DEFAULTS.get(key));
    }
}
