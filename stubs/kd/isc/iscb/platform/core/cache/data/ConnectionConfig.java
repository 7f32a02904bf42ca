// Stand-in for the integration platform: the stored database link (isc_database_link).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.data.Store;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectionConfig {
    /** The stored link (database_type, http_protocal, server_ip, server_port ...); IscBizException when missing. */
    public static DynamicObject getConfig(long linkId) {
        DynamicObject link = Store.load("isc_database_link", linkId);
        if (link == null) {
            throw new IscBizException("Database link " + linkId + " does not exist.");
        }
        return link;
    }
}
