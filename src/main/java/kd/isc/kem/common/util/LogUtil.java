/*
 * Writes a message to the given logger at info level.
 */
package kd.isc.kem.common.util;

import kd.bos.logging.Log;

public class LogUtil {
    public static void info(Log log, String message) {
        log.info(message);
    }
}
