// Stand-in for the integration platform: web API links.
package kd.isc.iscb.platform.core.connector.webapi;

import kd.isc.iscb.platform.core.connector.ConnectionFactory;

public class WebApiConnectionFactory implements ConnectionFactory {
    private final String type;

    public WebApiConnectionFactory(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
