// Stand-in for the integration platform: error texts.
package kd.isc.iscb.formplugin.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ShowStackTraceUtil {
    /** The error's stack trace as text. */
    public static String getErrorMsg(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
