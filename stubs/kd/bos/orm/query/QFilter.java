// Stand-in for the host platform: a query condition, evaluated on stored objects or turned into SQL.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {
    private static final Pattern COND = Pattern.compile(
            "\\s*([\\w.]+)\\s*(>=|<=|!=|<>|=|>|<|not\\s+in|in|not\\s+like|like|ftlike|is\\s+not\\s+null|is\\s+null)\\s*(\\?|\\(\\s*\\?\\s*\\)|'[^']*'|-?[\\d.]+)?\\s*",
            Pattern.CASE_INSENSITIVE);
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    /** Conditions "p op ?" joined by "and"; each ? takes the next param. */
    public static QFilter of(String expr, Object... params) {
        QFilter result = null;
        int p = 0;
        for (String part : expr.split("(?i)\\s+and\\s+")) {
            Matcher m = COND.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter: " + expr);
            }
            String t = m.group(3);
            Object v = t == null ? null : t.contains("?") ? params[p++] : t.startsWith("'") ? t.substring(1, t.length() - 1) : new BigDecimal(t);
            QFilter f = new QFilter(m.group(1), m.group(2), v);
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        nests.add(new Object[]{"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        nests.add(new Object[]{"or", f});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    // ---- evaluation on objects (stand-in's own use) ----

    public boolean matches(DynamicObject o) {
        boolean r = matchSelf(o);
        for (Object[] n : nests) {
            boolean m = ((QFilter) n[1]).matches(o);
            r = "and".equals(n[0]) ? r && m : r || m;
        }
        return r;
    }

    public static boolean matches(DynamicObject o, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, path, out);
            }
        } else if (cur instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) cur;
            int dot = path.indexOf('.');
            if (dot < 0 || o.containsProperty(path)) {
                out.add(o.get(path));
            } else {
                collect(o.get(path.substring(0, dot)), path.substring(dot + 1), out);
            }
        } else if (cur == null || path.equalsIgnoreCase("id")) {
            out.add(cur);
        }
    }

    private boolean matchSelf(DynamicObject o) {
        List<Object> vals = new ArrayList<>();
        collect(o, property, vals);
        for (Object v : vals) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object v) {
        v = norm(v);
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            case "like":
            case "not like":
                boolean like = v != null && v.toString().matches(likeRegex(String.valueOf(norm(value))));
                return cp.equals("like") == like;
            case "ftlike":
                return v != null && v.toString().toLowerCase(Locale.ROOT).contains(String.valueOf(norm(value)).toLowerCase(Locale.ROOT));
            default:
                Object w = norm(value);
                if (v == null || w == null) {
                    return false;
                }
                int c = compare(v, w);
                return cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0;
        }
    }

    private static String likeRegex(String pattern) {
        if (!pattern.contains("%") && !pattern.contains("_")) {
            pattern = "%" + pattern + "%";
        }
        StringBuilder sb = new StringBuilder("(?s)");
        for (String part : pattern.split("(?<=[%_])|(?=[%_])")) {
            sb.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
        }
        return sb.toString();
    }

    private List<Object> values() {
        Object w = value;
        if (w instanceof Collection) {
            return new ArrayList<>((Collection<?>) w);
        }
        if (w instanceof Object[]) {
            return Arrays.asList((Object[]) w);
        }
        if (w != null && w.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(w); i++) {
                l.add(java.lang.reflect.Array.get(w, i));
            }
            return l;
        }
        return Collections.singletonList(w);
    }

    private boolean in(Object v) {
        for (Object w : values()) {
            if (eq(v, w)) {
                return true;
            }
        }
        return false;
    }

    /** Plain value for comparing: references by pk, texts as strings, dates as millis. */
    public static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return norm(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal num(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return v == null ? null : new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        return compare(a, b) == 0;
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0 : "true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString());
    }

    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    // ---- SQL (stand-in's own use) ----

    /** Appends this condition as SQL with ? params; column maps a property to its column. */
    public void toSql(StringBuilder sql, List<Object> params, Function<String, String> column) {
        sql.append("(");
        selfSql(sql, params, column.apply(property));
        for (Object[] n : nests) {
            sql.append(' ').append(n[0]).append(' ');
            ((QFilter) n[1]).toSql(sql, params, column);
        }
        sql.append(")");
    }

    /** A value as a SQL parameter: dates as timestamps, others as norm gives them. */
    public static Object sqlValue(Object v) {
        v = v instanceof Date ? new java.sql.Timestamp(((Date) v).getTime()) : v;
        return v instanceof java.sql.Timestamp ? v : norm(v);
    }

    private void selfSql(StringBuilder sql, List<Object> params, String col) {
        switch (cp) {
            case "in":
            case "not in":
                List<Object> vs = values();
                if (vs.isEmpty()) {
                    sql.append(cp.equals("in") ? "1=0" : "1=1");
                    return;
                }
                sql.append(col).append(' ').append(cp).append(" (");
                for (int i = 0; i < vs.size(); i++) {
                    sql.append(i > 0 ? ",?" : "?");
                    params.add(sqlValue(vs.get(i)));
                }
                sql.append(')');
                return;
            case "is null":
            case "is not null":
                sql.append(col).append(' ').append(cp);
                return;
            case "ftlike":
                sql.append("lower(cast(").append(col).append(" as varchar)) like ?");
                params.add("%" + String.valueOf(norm(value)).toLowerCase(Locale.ROOT) + "%");
                return;
            case "like":
            case "not like":
                String p = String.valueOf(norm(value));
                sql.append("cast(").append(col).append(" as varchar) ").append(cp).append(" ?");
                params.add(p.contains("%") || p.contains("_") ? p : "%" + p + "%");
                return;
            default:
                if (value == null && (cp.equals("=") || cp.equals("!=") || cp.equals("<>"))) {
                    sql.append(col).append(cp.equals("=") ? " is null" : " is not null");
                    return;
                }
                sql.append(col).append(' ').append(cp.equals("!=") ? "<>" : cp).append(" ?");
                params.add(sqlValue(value));
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " nested");
    }
}
