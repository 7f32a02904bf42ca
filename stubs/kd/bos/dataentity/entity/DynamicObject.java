// Stand-in for the host platform: a schemaless data object (case-insensitive names, Id == id, dotted paths).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new DynamicObjectType(entityName);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Stand-in extra: the values by lower-case property name (live map). */
    public Map<String, Object> getValues() {
        return values;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name));
    }

    /**
     * A name that is neither stored nor a dotted path through a stored reference gives null here.
     * The platform's object checks names against its entity type and throws for a property that is
     * not defined.
     */
    public Object get(String name) {
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        int dot = k.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object ref = values.get(k.substring(0, dot));
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(k.substring(dot + 1));
        }
        if (ref instanceof DynamicObjectCollection && !((DynamicObjectCollection) ref).isEmpty()) {
            return ((DynamicObjectCollection) ref).get(0).get(k.substring(dot + 1));
        }
        return ref != null && !(ref instanceof DynamicObjectCollection) && k.substring(dot + 1).equals("id") ? ref : null;
    }

    public void set(String name, Object value) {
        String k = key(name);
        int dot = k.indexOf('.');
        if (dot > 0 && !values.containsKey(k) && values.get(k.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) values.get(k.substring(0, dot))).set(k.substring(dot + 1), value);
            return;
        }
        values.put(k, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return v == null || v.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(name);
        set(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
