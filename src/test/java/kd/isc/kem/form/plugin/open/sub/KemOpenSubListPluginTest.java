/*
 * Tests the open-subscription list. On open it shows the licence refusal, and the log button needs
 * exactly one selected row. That button opens a log list that matches log rows by subscription
 * number, not by key. Deleting rows stores their non-zero founder ids in the page cache.
 */
package kd.isc.kem.form.plugin.open.sub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.isc.kem.form.KemTestSupport;

/** J18 open subscription list. */
public class KemOpenSubListPluginTest extends KemTestSupport {

    private static void log(long id, String subNumber) {
        // These log rows carry only a subscription number and no fsubid, so the log list can find
        // them only by number.
        sql("insert into t_kem_log (flogid, fsubnumber, fstatus, fopdate) values (?,?,?,?)", id, subNumber, "2",
                new Timestamp(System.currentTimeMillis()));
    }

    @Test
    void licenceRefusedAndLogOpensLogsByRowNumber() {
        Object a = save("kem_sub_open", "number", "OS1").getPkValue();
        Object b = save("kem_sub_open", "number", "OS2").getPkValue();
        log(1L, "OS1");
        log(2L, "OS2");
        ListView v = openList("kem_sub_open");
        assertEquals("No licence for the feature KemOpenEvent.", v.getNotes("tip").get(0));
        assertEquals("isc_gray_feature_apply", v.getShownForms().get(0).getFormId());
        assertEquals(2, v.getRows().size());

        FormHost.itemClick(v, "log");
        // Index 1, because index 0 is the licence tip; with no row selected the click is refused.
        assertEquals("请选择要执行的数据。", v.getNotes("tip").get(1));
        FormHost.selectRows(v, a, b);
        FormHost.itemClick(v, "log");
        // Two selected rows are refused as well, and no log list opens.
        assertEquals("请勾选单条记录。", v.getNotes("tip").get(2));
        assertNull(v.getChild("kem_open_log_bill"));

        FormHost.selectRows(v, a);
        FormHost.itemClick(v, "log");
        ListView logs = (ListView) v.getChild("kem_open_log_bill");
        // The param holds the row's number "OS1", not its primary key.
        assertEquals("OS1", logs.getFormShowParameter().getCustomParam("subid"));
        // The child page id is built from the list's page id, "log" and the selected row's key.
        assertEquals(v.getPageId() + "log" + a, logs.getPageId());
        // Only log 1 carries number OS1, so the list shows one row.
        assertEquals(1, logs.getRows().size());
        assertEquals(1L, logs.getRows().get(0).getLong("id"));
    }

    @Test
    void deleteCollectsFounders() {
        Object a = save("kem_sub_open", "number", "OS1", "founderid", 5L).getPkValue();
        Object b = save("kem_sub_open", "number", "OS2", "founderid", 6L).getPkValue();
        // Founder 0 is left out of the collected ids.
        Object c = save("kem_sub_open", "number", "OS3", "founderid", 0L).getPkValue();
        ListView v = openList("kem_sub_open");
        FormHost.selectRows(v, a, b, c);
        FormHost.itemClick(v, "tbldel");
        // Compared as sets because the order of the ids in the cache string is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("5", "6")), new HashSet<>(Arrays.asList(v.getPageCache().get("founderids").split(","))));
        assertNull(Store.load("kem_sub_open", a));
        assertTrue(v.getRows().isEmpty());
    }
}
