/*
 * A runtime exception of the module that carries an optional error code string next to its
 * message.
 */
package kd.isc.kem.common.exception;

import java.text.MessageFormat;

public class KemException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String code;

    public KemException(ErrorCode errorCode, String message) {
        super(message);
        // A null errorCode leaves the code null rather than failing.
        this.code = errorCode == null ? null : errorCode.getCode();
    }

    public KemException(Throwable cause, String project, String message, Object[] args) {
        // MessageFormat is applied only when args are given, so a message with braces and no args
        // stays as written.
        super(args == null || args.length == 0 ? message : MessageFormat.format(message, args), cause);
        this.code = null;
    }

    public String getCode() {
        return code;
    }
}
