// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void warn(Throwable e);

    void error(Throwable e);
}
