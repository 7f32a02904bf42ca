/*
 * Creates a new request id for each call.
 */
package kd.isc.kem.common.util;

import java.util.UUID;

import kd.bos.context.RequestContext;

public class RequestContextUtil {
    public static String getRequestId(RequestContext rc) {
        // A random UUID without hyphens: 32 hexadecimal characters.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
