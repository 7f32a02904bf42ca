// Stand-in for the host platform: metadata by entity name. Operations of an entity are the stored records of
// bos_entity_operate whose "entity" is the entity number (fields key, type, name).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity);
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entity) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (DynamicObject o : Store.query("bos_entity_operate", new QFilter[]{new QFilter("entity", "=", entity)})) {
            Map<String, Object> op = new LinkedHashMap<>();
            op.put("key", o.getString("key"));
            op.put("type", o.getString("type"));
            op.put("name", Collections.singletonMap("zh_CN", o.getString("name")));
            ops.add(op);
        }
        return ops;
    }
}
