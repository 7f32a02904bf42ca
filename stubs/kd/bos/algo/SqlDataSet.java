// Stand-in for the host platform: the DataSet implementation, a SQL query over the H2 database.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.standin.data.Store;

public class SqlDataSet implements DataSet {
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*[\\w)'])\\s+(?:as\\s+)?([a-z_]\\w*)$");
    private static final Pattern IDENT = Pattern.compile("'[^']*'|(?<![.\\w])([A-Za-z_]\\w*)(?![\\w.]|\\s*\\()");
    private final String sql;
    private final Object[] params;
    private List<Row> rows;
    private int pos;

    public SqlDataSet(String sql, Object[] params) {
        this.sql = sql;
        this.params = params == null ? new Object[0] : params;
    }

    /** Algo expressions as SQL: "+" next to a string literal concatenates. */
    static String expr(String[] fields) {
        return Arrays.stream(fields).map(f -> f.replaceAll("\\+\\s*(?=')", "|| ").replaceAll("(?<=')\\s*\\+", " ||"))
                .collect(Collectors.joining(", "));
    }

    static Object[] concat(Object[] a, Object[] b) {
        Object[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private List<Row> rows() {
        if (rows == null) {
            rows = DB.query("", sql, params, rs -> {
                List<Row> list = new ArrayList<>();
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        m.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), Store.value(rs, i));
                    }
                    list.add(new MapRow(m));
                }
                return list;
            });
        }
        return rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows().subList(pos, rows().size()).iterator();
    }

    @Override
    public boolean hasNext() {
        return pos < rows().size();
    }

    @Override
    public Row next() {
        return rows().get(pos++);
    }

    @Override
    public int count(String field, boolean distinct) {
        return DB.query("", "select count(" + (distinct ? "distinct " : "") + field + ") from (" + sql + ") t", params,
                rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Override
    public DataSet select(String[] fields) {
        return new SqlDataSet("select " + expr(fields) + " from (" + sql + ") t", params);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        return fields == null || fields.length == 0 ? this : new SqlDataSet("select * from (" + sql + ") t order by " + String.join(", ", fields), params);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            public GroupbyDataSet sum(String field) {
                sums.add("sum(" + field + ") " + field);
                return this;
            }

            public DataSet finish() {
                List<String> cols = new ArrayList<>(Arrays.asList(fields));
                cols.addAll(sums);
                return new SqlDataSet("select " + String.join(", ", cols) + " from (" + sql + ") t group by " + String.join(", ", fields), params);
            }
        };
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join(this).add((SqlDataSet) right, null, null, true);
    }

    @Override
    public HashTable toHashTable(String keyField) {
        SqlDataSet ds = this;
        return new HashTable() {
            public DataSet getDataSet() {
                return ds;
            }

            public String getKeyField() {
                return keyField;
            }
        };
    }

    @Override
    public JoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean outer) {
        return new Join(this).addHashTable(table, leftField, rightFields, outer);
    }

    @Override
    public void close() {
        rows = null;
    }

    private static class Join implements JoinDataSet {
        private final SqlDataSet left;
        private String[] leftFields = {"t0.*"};
        private final List<Object[]> joins = new ArrayList<>(); // right, leftKey, rightKey, fields, outer

        Join(SqlDataSet left) {
            this.left = left;
        }

        Join add(SqlDataSet right, String leftKey, String[] fields, boolean outer) {
            joins.add(new Object[]{right, leftKey, null, fields, outer});
            return this;
        }

        public JoinDataSet on(String leftField, String rightField) {
            Object[] j = joins.get(joins.size() - 1);
            j[1] = leftField;
            j[2] = rightField;
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            joins.get(joins.size() - 1)[3] = rightFields;
            return this;
        }

        public JoinDataSet addHashTable(HashTable table, String leftField, String[] rightFields, boolean outer) {
            add((SqlDataSet) table.getDataSet(), leftField, rightFields, outer);
            return on(leftField, table.getKeyField());
        }

        public JoinDataSet selectLeftFields(String[] leftFields) {
            this.leftFields = leftFields;
            return this;
        }

        public DataSet finish() {
            List<String> cols = new ArrayList<>(qualify(leftFields, left, "t0"));
            StringBuilder from = new StringBuilder("(" + left.sql + ") t0");
            Object[] ps = left.params;
            for (int i = 0; i < joins.size(); i++) {
                Object[] j = joins.get(i);
                SqlDataSet right = (SqlDataSet) j[0];
                String t = "t" + (i + 1);
                cols.addAll(j[3] == null ? Arrays.asList(t + ".*") : qualify((String[]) j[3], right, t));
                from.append((Boolean) j[4] ? " left join (" : " join (").append(right.sql).append(") ").append(t)
                        .append(" on t0.").append(j[1]).append(" = ").append(t).append('.').append(j[2]);
                ps = concat(ps, right.params);
            }
            return new SqlDataSet("select " + expr(cols.toArray(new String[0])) + " from " + from, ps);
        }

        /** Field expressions with the side's columns prefixed by its table alias (names are case-insensitive). */
        private static List<String> qualify(String[] fields, SqlDataSet side, String alias) {
            Set<String> cols = DB.query("", "select * from (" + side.sql + ") t where 1=0", side.params, rs -> {
                Set<String> names = new HashSet<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    names.add(rs.getMetaData().getColumnLabel(i).toLowerCase(Locale.ROOT));
                }
                return names;
            });
            List<String> result = new ArrayList<>();
            for (String f : fields) {
                Matcher a = ALIAS.matcher(f.trim());
                String e = a.matches() && !a.group(2).equalsIgnoreCase("end") ? a.group(1) : f.trim();
                Matcher m = IDENT.matcher(e);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    String id = m.group(1);
                    m.appendReplacement(sb, Matcher.quoteReplacement(id != null && cols.contains(id.toLowerCase(Locale.ROOT)) ? alias + "." + id : m.group()));
                }
                m.appendTail(sb);
                result.add(sb + (e.length() < f.trim().length() ? " " + a.group(2) : ""));
            }
            return result;
        }
    }

    private static class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        public Object get(String field) {
            return values.get(field.toLowerCase(Locale.ROOT));
        }

        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
        }

        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }

        public Map<String, Object> toMap() {
            return values;
        }

        @Override
        public String toString() {
            return values.toString();
        }
    }
}
