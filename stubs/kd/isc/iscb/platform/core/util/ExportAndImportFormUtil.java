// Stand-in for the integration platform: export of records as a JSON file.
package kd.isc.iscb.platform.core.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.dts.EntityAndFieldsFilter;
import kd.isc.iscb.platform.core.dts.handler.export.ExportHandler;
import kd.isc.iscb.platform.core.dts.handler.export.ExportHandlerFactory;

public class ExportAndImportFormUtil {
    /**
     * Writes the records (and their handlers' indirect references) as JSON
     * [{"entity": name, "data": {...}}, ...] to a temp file and opens its URL. Ignored fields
     * (EntityAndFieldsFilter) and the export handler's excluded fields ("f" or "entry.f") are left out.
     */
    public static void export(IFormView view, DynamicObject[] objects) {
        List<Object> out = new ArrayList<>();
        String name = "export";
        for (DynamicObject o : objects) {
            if (o != null) {
                name = o.getDynamicObjectType().getName();
                add(out, o);
            }
        }
        byte[] bytes = JSON.toJSONString(out).getBytes(StandardCharsets.UTF_8);
        String file = name + "_" + System.currentTimeMillis() + ".json";
        view.openUrl(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(file, bytes, 300));
    }

    private static void add(List<Object> out, DynamicObject o) {
        String entity = o.getDynamicObjectType().getName();
        Set<String> left = new HashSet<>();
        ExportHandler handler = ExportHandlerFactory.getHandler(entity);
        addAll(left, EntityAndFieldsFilter.getIgnoredMap().get(entity));
        addAll(left, handler == null ? null : handler.getExcludedFields());
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("entity", entity);
        item.put("data", toMap(o, left, ""));
        out.add(item);
        List<DynamicObject> refs = handler == null ? null : handler.getInDirectRefs(o);
        if (refs != null) {
            for (DynamicObject ref : refs) {
                add(out, ref);
            }
        }
    }

    private static void addAll(Set<String> to, Set<String> fields) {
        if (fields != null) {
            for (String f : fields) {
                to.add(f.toLowerCase(Locale.ROOT));
            }
        }
    }

    private static Map<String, Object> toMap(DynamicObject o, Set<String> left, String prefix) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            String path = prefix + e.getKey();
            Object v = e.getValue();
            if (left.contains(path)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(toMap(row, left, path + "."));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", ref.getPkValue());
                r.put("number", ref.get("number"));
                v = r;
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            }
            map.put(e.getKey(), v);
        }
        return map;
    }
}
