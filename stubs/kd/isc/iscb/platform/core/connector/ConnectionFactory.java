// Stand-in for the integration platform: connects to one kind of database link.
package kd.isc.iscb.platform.core.connector;

public interface ConnectionFactory {
    String getType();
}
