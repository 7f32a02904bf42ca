// Stand-in for the integration platform: a stored data source (isc_data_source).
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.data.Store;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class DataSource {
    private final long id;

    private DataSource(long id) {
        this.id = id;
    }

    public static DataSource get(long id) {
        return new DataSource(id);
    }

    /** Id of the data source's database link (field dblink); IscBizException when either is missing. */
    public long getDbLink() {
        DynamicObject o = Store.load("isc_data_source", id);
        Object link = o == null ? null : o.get("dblink");
        long linkId = D.l(link instanceof DynamicObject ? ((DynamicObject) link).getPkValue() : link);
        if (linkId == 0L) {
            throw new IscBizException(o == null ? "Data source " + id + " does not exist." : "Data source " + id + " has no database link.");
        }
        return linkId;
    }
}
