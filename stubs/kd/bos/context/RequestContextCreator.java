// Stand-in for the host platform: makes a context the current one.
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext restoreForMQ(RequestContext rc) {
        RequestContext.set(rc);
        return RequestContext.get();
    }
}
