// Stand-in for the integration platform: SQL text of stored records.
package kd.bos.openapi.form.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.standin.data.Store;

public class ApiDataSetOperater {
    private final String entity;

    public ApiDataSetOperater(String entity) {
        this.entity = entity;
    }

    /**
     * For each stored record of the ids: "number" and "sql", the statements that recreate it: a
     * delete and an insert into the table named as the entity, and one insert per entry row into
     * the table named as the entry (with the record's id in "parentid").
     */
    public List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : ids) {
            DynamicObject o = Store.load(entity, id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id);
            if (o == null) {
                continue;
            }
            StringBuilder sql = new StringBuilder("DELETE FROM ").append(entity).append(" WHERE id = ")
                    .append(literal(o.getPkValue())).append(";\n");
            insert(sql, entity, o, null);
            for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                        insert(sql, e.getKey(), row, o.getPkValue());
                    }
                }
            }
            Map<String, Object> map = new HashMap<>();
            map.put("number", o.getString("number"));
            map.put("sql", sql.toString());
            list.add(map);
        }
        return list;
    }

    private static void insert(StringBuilder sql, String table, DynamicObject o, Object parentId) {
        StringBuilder cols = new StringBuilder();
        StringBuilder vals = new StringBuilder();
        if (parentId != null) {
            cols.append("parentid");
            vals.append(literal(parentId));
        }
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            if (!(e.getValue() instanceof DynamicObjectCollection)) {
                cols.append(cols.length() > 0 ? ", " : "").append(e.getKey());
                vals.append(vals.length() > 0 ? ", " : "").append(literal(e.getValue()));
            }
        }
        sql.append("INSERT INTO ").append(table).append(" (").append(cols).append(") VALUES (").append(vals).append(");\n");
    }

    private static String literal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number) {
            return v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        String s = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v)
                : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
        return s == null ? "NULL" : "'" + s.replace("'", "''") + "'";
    }
}
