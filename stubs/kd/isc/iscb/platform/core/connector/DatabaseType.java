// Stand-in for the integration platform: link types and their connection factories.
package kd.isc.iscb.platform.core.connector;

import java.util.Arrays;
import java.util.List;

import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;

public class DatabaseType {
    /** Link types reached through web APIs; the others are databases. */
    private static final List<String> WEB_API = Arrays.asList("webapi", "restful", "soap");
    private static final List<String> DATABASE = Arrays.asList("self", "mysql", "oracle", "sqlserver", "postgresql", "h2");

    /** The factory of the link type (case-insensitive), or null when the type is unknown. */
    public static ConnectionFactory find(String type) {
        final String t = type == null ? "" : type.toLowerCase();
        if (WEB_API.contains(t)) {
            return new WebApiConnectionFactory(type);
        }
        return DATABASE.contains(t) ? () -> type : null;
    }
}
