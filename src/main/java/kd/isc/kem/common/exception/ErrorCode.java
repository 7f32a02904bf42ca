package kd.isc.kem.common.exception;

/** An error code of the module; enums of error codes implement it. */
public interface ErrorCode {
    String getCode();
}
