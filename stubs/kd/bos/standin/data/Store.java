// Stand-in for the host platform: the entity store. Entities with a table or view of that name in H2 are read
// from (and written to) H2; all others live in memory.
package kd.bos.standin.data;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.form.FormHost;

public class Store {
    private static final Map<String, Map<Object, DynamicObject>> MEM = new HashMap<>();
    private static Map<String, Set<String>> h2Columns;

    static {
        presets();
    }

    /** Stores the module's preset records of kem/presets.json (entity -> rows of property values). */
    private static void presets() {
        FormHost.resource("kem/presets.json").forEach((entity, rows) -> ((JSONArray) rows).forEach(row -> {
            DynamicObject o = new DynamicObject(entity);
            ((JSONObject) row).forEach(o::set);
            save(o);
        }));
    }

    /** A form stored as another entity (its metadata's "entity", e.g. kem_event_open) shares that entity's records. */
    private static String key(String entity) {
        String stored = FormHost.meta(entity).getString("entity");
        return (stored != null ? stored : entity).toLowerCase(Locale.ROOT);
    }

    /** A pk in one form: numbers (and numeric texts) as Long, others as String. */
    public static Object pk(Object pk) {
        Object v = QFilter.norm(pk);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null ? null : v.toString().matches("-?\\d{1,18}") ? (Object) Long.valueOf(v.toString()) : v.toString();
    }

    /** Lower-case column names of the H2 table or view named as the entity, or null. */
    public static synchronized Set<String> h2Columns(String entity) {
        if (h2Columns == null) {
            Map<String, Set<String>> cols = new HashMap<>();
            DB.query("", "select table_name, column_name from information_schema.columns where table_schema = 'PUBLIC' order by ordinal_position", null, rs -> {
                while (rs.next()) {
                    cols.computeIfAbsent(key(rs.getString(1)), k -> new LinkedHashSet<>()).add(key(rs.getString(2)));
                }
                return null;
            });
            h2Columns = cols;
        }
        return h2Columns.get(key(entity));
    }

    public static boolean isH2(String entity) {
        return h2Columns(entity) != null;
    }

    public static synchronized DynamicObject save(DynamicObject o) {
        String entity = o.getDynamicObjectType().getName();
        giveIds(o);
        Set<String> cols = h2Columns(entity);
        if (cols == null) {
            MEM.computeIfAbsent(key(entity), k -> new LinkedHashMap<>()).put(pk(o.getPkValue()), copy(o));
            return o;
        }
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            if (cols.contains(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) {
                names.add(e.getKey());
                params.add(QFilter.sqlValue(e.getValue()));
            }
        }
        String marks = String.join(",", java.util.Collections.nCopies(names.size(), "?"));
        DB.update("", "merge into " + entity + " (" + String.join(",", names) + ") key (id) values (" + marks + ")", params.toArray());
        return o;
    }

    /** Gives the object and its entry rows ids from ID.genLongId() where they have none. */
    private static void giveIds(DynamicObject o) {
        Object id = o.getPkValue();
        if (id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0L)) {
            o.set("id", ID.genLongId());
        }
        for (Object v : o.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(Store::giveIds);
            }
        }
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        if (isH2(entity)) {
            List<DynamicObject> rows = select(entity, new QFilter[]{new QFilter("id", "=", pk(pk))});
            return rows.isEmpty() ? null : rows.get(0);
        }
        DynamicObject o = MEM.getOrDefault(key(entity), new HashMap<>()).get(pk(pk));
        return o == null ? null : copy(o);
    }

    public static synchronized void delete(String entity, Object pk) {
        if (isH2(entity)) {
            DB.update("", "delete from " + entity + " where id = ?", new Object[]{pk(pk)});
        } else {
            MEM.getOrDefault(key(entity), new HashMap<>()).remove(pk(pk));
        }
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        if (isH2(entity)) {
            return select(entity, filters);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject o : MEM.getOrDefault(key(entity), new HashMap<>()).values()) {
            if (QFilter.matches(o, filters)) {
                result.add(copy(o));
            }
        }
        return result;
    }

    /** Empties every entity, recreates the H2 database and stores the presets again. */
    public static synchronized void reset() {
        MEM.clear();
        h2Columns = null;
        DB.reset();
        presets();
    }

    /** The H2 column of a property path: "a.id" -> "a", other dots -> "_". */
    public static String column(String property) {
        String p = key(property.trim());
        return (p.endsWith(".id") ? p.substring(0, p.length() - 3) : p).replace('.', '_');
    }

    private static List<DynamicObject> select(String entity, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("select * from ").append(entity).append(" where 1=1");
        List<Object> params = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                sql.append(" and ");
                f.toSql(sql, params, Store::column);
            }
        }
        return DB.query("", sql.toString(), params.toArray(), rs -> {
            List<DynamicObject> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                DynamicObject o = new DynamicObject(entity);
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    o.set(md.getColumnLabel(i), value(rs, i));
                }
                rows.add(o);
            }
            return rows;
        });
    }

    /** A column value in plain Java form (CLOB as String). */
    public static Object value(ResultSet rs, int i) throws SQLException {
        Object v = rs.getObject(i);
        return v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v;
    }

    /**
     * A copy with its own entries; references, and ids set on the basedata properties the metadata
     * names, point at the stored record of the moment when there is one.
     */
    private static DynamicObject copy(DynamicObject o) {
        DynamicObject c = new DynamicObject(o.getDynamicObjectType().getName());
        JSONObject basedata = FormHost.meta(c.getDynamicObjectType().getName()).getJSONObject("basedata");
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getEntityName());
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<Object, DynamicObject> stored = MEM.get(key(String.valueOf(ref.getDynamicObjectType().getName())));
                DynamicObject cur = stored == null || ref.getPkValue() == null ? null : stored.get(pk(ref.getPkValue()));
                v = cur != null ? cur : ref;
            } else if (v != null && basedata != null && basedata.containsKey(e.getKey())) {
                DynamicObject cur = load(basedata.getString(e.getKey()), v);
                v = cur != null ? cur : v;
            }
            c.getValues().put(e.getKey(), v);
        }
        return c;
    }
}
