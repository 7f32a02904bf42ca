package kd.isc.kem.common.util;

public class KemLicenseUtil {
    /** The open-event features are under the gray licence check; it is always on. */
    public static boolean isEnableOpenEventGrayLicense() {
        return true;
    }
}
