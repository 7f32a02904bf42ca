/*
 * Counts and pages log records by running full queries and trimming the results in memory.
 */
package kd.isc.kem.common.logorm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Queries of the module's log records with limit and offset. */
public class LogKemORM {
    public static LogKemORM create() {
        return new LogKemORM();
    }

    public int count(String entity, QFilter[] filters) {
        // Loads the id of every matching row just to count them.
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    public DynamicObjectCollection query(String entity, String fields, QFilter[] filters, int limit, int offset) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, filters, "id");
        // Trims the tail first so the head indexes stay valid. For example, 10 rows with offset 3
        // and limit 4 give end 7; rows 7 to 9 are dropped, then rows 0 to 2, leaving rows 3 to 6.
        // An offset past the end leaves nothing.
        int end = Math.min(rows.size(), offset + limit);
        rows.subList(end, rows.size()).clear();
        rows.subList(0, Math.min(offset, rows.size())).clear();
        return rows;
    }
}
