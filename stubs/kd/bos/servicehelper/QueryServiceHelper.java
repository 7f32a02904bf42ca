// Stand-in for the host platform: queries giving flat rows keyed by the asked fields ("a.b" reads through
// references; a field under an entry gives a row per entry row), with order and top.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.SqlDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;

/**
 * Answers queries from the in-memory or H2 entity store instead of the platform's database. Each
 * stored object becomes one flat row, or one row per entry row when a field reads through an
 * entry, so an object with an empty entry still gives one row with nulls for the entry fields.
 */
public class QueryServiceHelper {
    private static int tmp;

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        String[] names = fields.split(",");
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        List<DynamicObject> objects = Store.query(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            objects.sort(comparator(orderBy));
        }
        for (DynamicObject o : objects) {
            String entry = null;
            for (String f : names) {
                String n = f.trim().toLowerCase(Locale.ROOT);
                if (n.contains(".") && o.get(n.substring(0, n.indexOf('.'))) instanceof DynamicObjectCollection) {
                    entry = n.substring(0, n.indexOf('.'));
                    break;
                }
            }
            DynamicObjectCollection entryRows = entry == null ? null : o.getDynamicObjectCollection(entry);
            int count = entryRows == null || entryRows.isEmpty() ? 1 : entryRows.size();
            for (int i = 0; i < count; i++) {
                DynamicObject row = new DynamicObject(entity);
                rows.add(row);
                for (String f : names) {
                    String n = f.trim();
                    Object v = entry != null && n.toLowerCase(Locale.ROOT).startsWith(entry + ".")
                            ? (entryRows.isEmpty() ? null : entryRows.get(i).get(n.substring(entry.length() + 1))) : o.get(n);
                    row.set(n, v instanceof DynamicObject || v instanceof ILocaleString ? QFilter.norm(v) : v);
                }
            }
        }
        while (top >= 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = a.get(p[0]);
                Object y = b.get(p[0]);
                return x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : QFilter.compare(x, y);
            };
            c = p.length > 1 && p[1].equalsIgnoreCase("desc") ? c.reversed() : c;
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    /** H2 entities are queried directly; others are first copied into a new H2 table. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        String order = orderBy == null || orderBy.trim().isEmpty() ? "" : " order by " + orderBy;
        String[] names = fields.split(",");
        List<String> cols = new ArrayList<>();
        for (String f : names) {
            cols.add(Store.column(f));
        }
        if (Store.isH2(entity)) {
            StringBuilder sql = new StringBuilder("select ").append(String.join(", ", cols)).append(" from ").append(entity).append(" where 1=1");
            List<Object> params = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                sql.append(" and ");
                f.toSql(sql, params, Store::column);
            }
            return new SqlDataSet(sql + order, params.toArray());
        }
        DynamicObjectCollection rows = query(entity, fields, filters);
        String table;
        synchronized (QueryServiceHelper.class) {
            // Each call copies the rows into a new H2 table named from a shared counter, and the
            // class lock keeps two calls from taking the same name.
            table = "tmp_ds_" + (++tmp);
        }
        StringBuilder ddl = new StringBuilder("create table ").append(table).append(" (");
        for (int i = 0; i < cols.size(); i++) {
            ddl.append(i > 0 ? ", " : "").append(cols.get(i)).append(' ').append(sqlType(rows, names[i].trim()));
        }
        DB.execute("", ddl.append(")").toString(), null);
        String insert = "insert into " + table + " values (" + String.join(",", java.util.Collections.nCopies(cols.size(), "?")) + ")";
        for (DynamicObject row : rows) {
            Object[] values = new Object[cols.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(names[i].trim());
            }
            DB.update("", insert, values);
        }
        return new SqlDataSet("select * from " + table + order, new Object[0]);
    }

    private static String sqlType(List<DynamicObject> rows, String field) {
        String type = null;
        for (DynamicObject row : rows) {
            Object v = row.get(field);
            // A column takes the type of its non-null values when all have the same kind, else
            // varchar; for example, a Long and a BigDecimal give varchar, and all nulls give
            // varchar.
            String t = v == null ? null : v instanceof Long || v instanceof Integer || v instanceof Short ? "bigint"
                    : v instanceof Number ? "decimal(38,10)" : v instanceof java.util.Date ? "timestamp" : v instanceof Boolean ? "boolean" : "varchar";
            if (t != null) {
                type = type == null || type.equals(t) ? t : "varchar";
            }
        }
        return type == null ? "varchar" : type;
    }
}
