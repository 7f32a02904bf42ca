/*
 * Names the database route for the module's SQL, taken from Constants.
 */
package kd.isc.kem.common.constants;

public class ConfigConstant {
    public static final String DB_ROUTE = Constants.KemDBRoute.DB_ISCB_ROUTE;
}
