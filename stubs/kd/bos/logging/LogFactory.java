// Stand-in for the host platform: loggers writing to stderr.
package kd.bos.logging;

public class LogFactory {
    /**
     * Every level prints straight to System.err with no level filtering, unlike the platform's
     * loggers, which follow the host's logging configuration.
     */
    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            private void out(String level, String msg, Throwable e) {
                System.err.println(level + " " + name + ": " + msg);
                if (e != null) {
                    e.printStackTrace();
                }
            }

            public void info(String msg) {
                out("INFO", msg, null);
            }

            public void warn(Throwable e) {
                out("WARN", e.getMessage(), e);
            }

            public void error(Throwable e) {
                out("ERROR", e.getMessage(), e);
            }
        };
    }
}
