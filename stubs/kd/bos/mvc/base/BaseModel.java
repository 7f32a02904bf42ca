// Stand-in for the host platform: a form's data model over one DynamicObject (head fields, basedata, entries).
package kd.bos.mvc.base;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.id.ID;
import kd.bos.standin.data.Store;

public class BaseModel implements IDataModel {
    private final DynamicObject data;
    private final boolean loaded;
    private final Map<String, String> basedata = new HashMap<>();
    /** Text fields (default "" in the metadata): set to null, they hold "". */
    private final Set<String> texts = new HashSet<>();
    private final Map<String, String> owner = new HashMap<>();
    private final Map<String, JSONObject> entries = new HashMap<>();
    private final Map<String, Integer> current = new HashMap<>();
    /** Told the key of an entry whose rows are deleted (the view clears that grid's row colours). */
    public Consumer<String> entryDeleted = k -> { };

    /** Builds the model of the entity from the form metadata; with a stored pk it loads that object. */
    public BaseModel(String entity, JSONObject meta, Object pk) {
        DynamicObject stored = pk == null ? null : Store.load(entity, pk);
        loaded = stored != null;
        data = loaded ? stored : new DynamicObject(entity);
        readFields(meta);
        JSONObject es = meta.getJSONObject("entries");
        if (es != null) {
            for (String e : es.keySet()) {
                JSONObject em = es.getJSONObject(e);
                entries.put(low(e), em);
                readFields(em);
                for (String f : keys(em, "fields", "basedata")) {
                    owner.put(low(f), low(e));
                }
            }
        }
        if (loaded) {
            return;
        }
        data.set("id", 0L);
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            fields.forEach(this::setValue);
        }
        for (String e : entries.keySet()) {
            getEntryEntity(e);
            if (entries.get(e).getJSONArray("rows") != null) {
                for (Object r : entries.get(e).getJSONArray("rows")) {
                    int i = createNewEntryRow(e);
                    ((JSONObject) r).forEach((k, v) -> setValue(e + "." + k, v, i));
                }
            }
        }
    }

    private static Set<String> keys(JSONObject m, String a, String b) {
        Set<String> s = new LinkedHashSet<>();
        if (m.getJSONObject(a) != null) s.addAll(m.getJSONObject(a).keySet());
        if (m.getJSONObject(b) != null) s.addAll(m.getJSONObject(b).keySet());
        return s;
    }

    private void readFields(JSONObject m) {
        JSONObject b = m.getJSONObject("basedata");
        if (b != null) {
            b.forEach((k, v) -> basedata.put(low(k), (String) v));
        }
        JSONObject f = m.getJSONObject("fields");
        if (f != null) {
            f.forEach((k, v) -> {
                if ("".equals(v)) {
                    texts.add(low(k));
                }
            });
        }
    }

    private static String low(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** Whether the model was loaded from the store. */
    public boolean isLoaded() {
        return loaded;
    }

    /** The entity of a basedata field, or null. */
    public String getBasedataEntity(String key) {
        String[] ef = split(key);
        return basedata.get(ef == null ? low(key) : ef[1]);
    }

    /** [entry, field] for an entry field ("entry.field" or a field an entry owns), else null. */
    private String[] split(String key) {
        String k = low(key);
        int dot = k.indexOf('.');
        if (dot > 0 && (entries.containsKey(k.substring(0, dot)) || data.get(k.substring(0, dot)) instanceof DynamicObjectCollection)) {
            return new String[]{k.substring(0, dot), k.substring(dot + 1)};
        }
        return owner.containsKey(k) ? new String[]{owner.get(k), k} : null;
    }

    private String[] splitRow(String key) {
        String[] ef = split(key);
        if (ef == null && entries.size() == 1) {
            ef = new String[]{entries.keySet().iterator().next(), low(key)};
        }
        return ef;
    }

    private Object conv(String field, Object v) {
        String entity = basedata.get(field);
        if (entity == null || v == null || v instanceof DynamicObject) {
            return v == null && texts.contains(field) ? "" : v;
        }
        return "".equals(v) || "0".equals(v.toString()) ? null : Store.load(entity, v);
    }

    @Override
    public Object getValue(String key) {
        String[] ef = split(key);
        if (ef == null) {
            return data.get(key);
        }
        int r = getEntryCurrentRowIndex(ef[0]);
        return r < 0 ? null : getEntryEntity(ef[0]).get(r).get(ef[1]);
    }

    @Override
    public Object getValue(String key, int row) {
        String[] ef = splitRow(key);
        return ef == null ? data.get(key) : getEntryEntity(ef[0]).get(row).get(ef[1]);
    }

    @Override
    public void setValue(String key, Object value) {
        String[] ef = split(key);
        if (ef == null) {
            data.set(key, conv(low(key), value));
        } else {
            setValue(key, value, getEntryCurrentRowIndex(ef[0]));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String[] ef = splitRow(key);
        if (ef == null) {
            setValue(key, value);
        } else {
            getEntryEntity(ef[0]).get(row).set(ef[1], conv(ef[1], value));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertAt(entryKey, getEntryEntity(entryKey).size(), null);
    }

    /** Adds a child row of the row parentRow right after it; its pid is the parent's id. */
    @Override
    public int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return insertAt(entryKey, parentRow + 1, rows.get(parentRow).get("id"));
    }

    private int insertAt(String entryKey, int index, Object pid) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(index, row);
        JSONObject em = entries.get(low(entryKey));
        if (em != null && em.getJSONObject("fields") != null) {
            em.getJSONObject("fields").forEach((k, v) -> row.set(k, conv(low(k), v)));
        }
        row.set("id", ID.genLongId());
        if (pid != null) {
            row.set("pid", pid);
        }
        renumber(rows);
        return index;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        current.remove(low(entryKey));
        entryDeleted.accept(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = current.get(low(entryKey));
        return r != null ? r : getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        current.put(low(entryKey), row);
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** The stand-in model raises no propertyChanged of its own (only FormHost's user acts do), so there is nothing to hold back. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
