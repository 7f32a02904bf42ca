package kd.isc.kem.common.exception;

/** Error codes of the module's common and core code. */
public enum KemErrorCode implements ErrorCode {
    UnknownType, EventNotFound, EventDisabled, SubscriptionNotFound, TargetNotFound;

    @Override
    public String getCode() {
        return "kem." + name();
    }
}
