// Stand-in for the integration platform: environment checks.
package kd.bos.openapi.common.util;

import kd.bos.util.ConfigurationUtil;

public class SysUtil {
    /** True when the host setting env.type is "prod". */
    public static boolean isProdEnv() {
        return "prod".equalsIgnoreCase(ConfigurationUtil.getString("env.type"));
    }
}
