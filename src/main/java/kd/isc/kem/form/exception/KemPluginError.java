/*
 * Error codes for form plug-ins. getCode returns the fixed text, not a "kem."-prefixed name.
 */
package kd.isc.kem.form.exception;

import kd.isc.kem.common.exception.ErrorCode;

/** Error codes of the form plug-ins. */
public enum KemPluginError implements ErrorCode {
    PluginError("KEM_PLUGIN_ERROR");

    private final String code;

    KemPluginError(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
