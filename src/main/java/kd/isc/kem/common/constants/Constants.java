/*
 * Holds the database route name "iscb" that ConfigConstant.DB_ROUTE points to.
 */
package kd.isc.kem.common.constants;

public class Constants {
    public static class KemDBRoute {
        public static final String DB_ISCB_ROUTE = "iscb";
    }
}
