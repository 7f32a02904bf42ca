// Stand-in for the host platform: entity metadata (fields from the H2 schema or from the stored objects).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.data.Store;

public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, Field> getAllFields() {
        Map<String, Field> fields = new LinkedHashMap<>();
        Set<String> cols = Store.h2Columns(name);
        if (cols != null) {
            cols.forEach(c -> fields.put(c, new Field(c)));
        } else {
            for (DynamicObject o : Store.query(name, null)) {
                o.getValues().keySet().forEach(k -> fields.putIfAbsent(k, new Field(k)));
            }
        }
        fields.remove("id");
        return fields;
    }

    public Field getPrimaryKey() {
        return new Field("id");
    }

    /** A field of the entity. */
    public static class Field {
        private final String name;

        public Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
