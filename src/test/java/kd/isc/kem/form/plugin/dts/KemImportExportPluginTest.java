/*
 * Drives the export and import operations of the event and subscription lists through the form
 * host. It checks their refusals, which fields exported data leaves out, the package and SQL
 * paths, and that production hides SQL export. Exported files are read back from the URLs the list
 * collects.
 */
package kd.isc.kem.form.plugin.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.isc.kem.form.KemTestSupport;

public class KemImportExportPluginTest extends KemTestSupport {

    /**
     * Most recent tip shown on the list, or null when none was shown.
     */
    private static String lastTip(ListView v) {
        List<String> tips = v.getNotes("tip");
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    private static byte[] read(String url) throws IOException {
        return Files.readAllBytes(Paths.get(URI.create(url)));
    }

    /** Exports the stored record from its list and returns the exported data of the first item. */
    private static JSONObject export(DynamicObject o) throws IOException {
        // The list is opened by the object's entity name, then the object is stored so it has a
        // primary key to select; the export writes a JSON array whose first item holds the record
        // under data.
        ListView v = openList(o.getDynamicObjectType().getName());
        FormHost.selectRows(v, Store.save(o).getPkValue());
        v.invokeOperation("export");
        String json = new String(read(v.getUrls().get(0)), StandardCharsets.UTF_8);
        return JSON.parseArray(json).getJSONObject(0).getJSONObject("data");
    }

    /**
     * Export needs a selection, refuses a selection that holds a subscription with srcsubtype 1
     * even when valid ones are mixed in, and accepts at most 20 events.
     */
    @Test
    void exportChecks() {
        ListView v = openList("kem_subscribe_src");
        v.invokeOperation("export");
        assertEquals("请选择要导出的数据。", lastTip(v));
        Object hand = save("kem_subscribe_src", "number", "s1", "srcsubtype", "0").getPkValue();
        Object auto = save("kem_subscribe_src", "number", "s2", "srcsubtype", "1").getPkValue();
        FormHost.selectRows(v, hand, auto);
        v.invokeOperation("export_zip");
        assertEquals("来源为非 “手工创建” 的订阅不允许导出。", lastTip(v));
        FormHost.selectRows(v, hand);
        v.invokeOperation("export");
        assertEquals(1, v.getUrls().size());

        ListView events = openList("kem_event");
        // 21 events, one past the limit: export_sql refuses them and writes no file, while the
        // first 20 export.
        Object[] ids = new Object[21];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = save("kem_event", "number", "E" + i).getPkValue();
        }
        FormHost.selectRows(events, ids);
        events.invokeOperation("export_sql");
        assertEquals("导出数量不能超过20条，请重新选择。", lastTip(events));
        assertTrue(events.getUrls().isEmpty());
        FormHost.selectRows(events, Arrays.copyOf(ids, 20));
        events.invokeOperation("export");
        assertEquals(1, events.getUrls().size());
    }

    /**
     * Both subscription entities drop event_bus and the actiontype reference of target rows, while
     * keeping their plain fields.
     */
    @Test
    void exportLeavesOutIgnoredAndExcludedFields() throws IOException {
        for (String entity : new String[]{"kem_subscribe", "kem_subscribe_src"}) {
            DynamicObject sub = new DynamicObject(entity);
            sub.set("number", "s1");
            sub.set("event_bus", "bus");
            sub.set("srcsubtype", "0");
            DynamicObject row = sub.getDynamicObjectCollection("target_entry").addNew();
            row.set("actiontype", save("kem_actiontype", "number", "webapi"));
            row.set("actionnumber", "a1");
            JSONObject data = export(sub);
            assertEquals("s1", data.getString("number"));
            assertFalse(data.containsKey("event_bus"));
            JSONObject r = data.getJSONArray("target_entry").getJSONObject(0);
            assertEquals("a1", r.getString("actionnumber"));
            assertFalse(r.containsKey("actiontype"));
        }
        // The open subscription drops all four key fields and the detail's subid link.
        DynamicObject open = new DynamicObject("kem_sub_open");
        open.set("number", "o1");
        for (String secret : new String[]{"cypky", "fcypky", "signsecretkey", "fsignsecretkey"}) {
            open.set(secret, "k");
        }
        DynamicObject detail = open.getDynamicObjectCollection("openeventsubdetl").addNew();
        detail.set("subid", save("kem_subscribe", "number", "s9"));
        detail.set("push", "1");
        JSONObject data = export(open);
        // A TreeSet sorts the keys so the string comparison does not depend on JSON key order;
        // only id, number and the detail entry remain.
        assertEquals("[id, number, openeventsubdetl]", new TreeSet<>(data.keySet()).toString());
        JSONObject d = data.getJSONArray("openeventsubdetl").getJSONObject(0);
        assertTrue(d.containsKey("push") && !d.containsKey("subid"));
    }

    /**
     * Export with package only opens the package form with the selected ids, while export_sql
     * builds a zip whose single entry is an INSERT script named after the entity and number.
     */
    @Test
    void packageSqlImportAndProduction() throws IOException {
        Object e = save("kem_event", "number", "E1", "name", "Order").getPkValue();
        ListView v = openList("kem_event");
        assertTrue(v.getVisible("export_sql"));
        FormHost.selectRows(v, e);
        v.invokeOperation("export_zip");
        FormShowParameter p = v.getShownForms().get(0);
        assertEquals("isc_export_with_package", p.getFormId());
        assertEquals(Arrays.asList(e), p.getCustomParam("ids"));
        v.invokeOperation("export_sql");
        String zip = v.getUrls().get(0);
        assertTrue(zip.endsWith(".zip"), zip);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(Paths.get(URI.create(zip))))) {
            ZipEntry entry = in.getNextEntry();
            assertTrue(entry.getName().startsWith("kem_event_E1_") && entry.getName().endsWith(".sql"), entry.getName());
            String sql = new String(readAll(in), StandardCharsets.UTF_8);
            assertTrue(sql.contains("INSERT INTO kem_event") && sql.contains("'Order'"), sql);
            assertEquals(null, in.getNextEntry());
        }
        // Import needs no selection; it opens the import form with the list's entity, shown after
        // the package form, hence index 1.
        v.getSelectedRows().clear();
        v.invokeOperation("import");
        FormShowParameter imp = v.getShownForms().get(1);
        assertEquals("isc_import_data", imp.getFormId());
        assertEquals("kem_event", imp.getCustomParam("entity"));
        // Checked on a newly opened list; cleanStore clears the property again before the next
        // test.
        System.setProperty("env.type", "prod");
        assertFalse(openList("kem_event").getVisible("export_sql"));
    }

    /**
     * Reads only the current zip entry: ZipInputStream.read returns -1 at the entry's end, which
     * ends the loop.
     */
    private static byte[] readAll(ZipInputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
