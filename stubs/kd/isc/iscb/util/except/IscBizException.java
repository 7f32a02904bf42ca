// Stand-in for the integration platform: a business error.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
    public IscBizException(String message) {
        super(message);
    }
}
