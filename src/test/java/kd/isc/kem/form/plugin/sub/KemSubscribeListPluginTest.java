/*
 * Tests the subscription lists for kem_subscribe_src and for the kem_subscribe history entity. A
 * subid param filters the list by founder, and hyperlinks open a form chosen by the row's status.
 * The tests also cover the log and history buttons, the checks before submit, unsubmit and copy,
 * and delete's refusal of non-manual rows together with its founder-id collection. op selects
 * rows, runs an operation and returns only the tip that run added.
 */
package kd.isc.kem.form.plugin.sub;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.isc.kem.form.KemTestSupport;

public class KemSubscribeListPluginTest extends KemTestSupport {
    private static final String SRC = "kem_subscribe_src";
    /**
     * An enabled event, saved again before each test.
     */
    private DynamicObject on;

    @BeforeEach
    void event() {
        on = save("kem_event", "number", "on", "enable", "1");
    }

    private static DynamicObject sub(String entity, String status, String srcsubtype, boolean target, DynamicObject event, Object founder) {
        DynamicObject o = new DynamicObject(entity);
        // Every subscription gets triggertype "1"; srcsubtype "0" is the value the operation
        // checks accept.
        for (Object[] kv : new Object[][]{{"status", status}, {"srcsubtype", srcsubtype}, {"triggertype", "1"}, {"eventid", event},
            {"founderid", founder}}) {
            o.set((String) kv[0], kv[1]);
        }
        if (target) {
            // An optional single target row, which submit requires.
            o.getDynamicObjectCollection("target_entry").addNew().set("actionname", "t");
        }
        return Store.save(o);
    }

    private DynamicObject sub(String entity, String status, Object founder) {
        // Default case: srcsubtype "0", one target, enabled event.
        return sub(entity, status, "0", true, on, founder);
    }

    private static ListView list(String billFormId, Object subid) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        // A null subid opens the list without a founder filter.
        p.setCustomParam("subid", subid);
        return (ListView) FormHost.open(p);
    }

    private static String status(DynamicObject o) {
        // Reloads from the Store, so it returns the persisted status and not the in-memory one.
        return Store.load(SRC, o.getPkValue()).getString("status");
    }

    /** Runs the operation on the selected rows; returns the tip it showed (null if none). */
    private static String op(ListView v, String key, DynamicObject... rows) {
        // Replaces the selection with exactly these rows.
        FormHost.selectRows(v, Arrays.stream(rows).map(DynamicObject::getPkValue).toArray());
        int tips = v.getNotes("tip").size();
        v.invokeOperation(key);
        List<String> t = v.getNotes("tip");
        // Returns null when the operation added no tip; callers read null as success.
        return t.size() > tips ? t.get(t.size() - 1) : null;
    }

    @Test
    void licenceRefusedListStillOpensFilteredByFounder() {
        DynamicObject a = sub("kem_subscribe", "A", 11L);
        sub("kem_subscribe", "B", 12L);
        ListView all = list("kem_subscribe", null);
        assertEquals(2, all.getRows().size());
        // The licence is refused, yet the rows still show.
        assertTrue(all.getNotes("tip").get(0).contains("KEM"));
        assertEquals("isc_gray_feature_apply", all.getShownForms().get(0).getFormId());

        ListView his = list("kem_subscribe", 11L);
        assertEquals(1, his.getRows().size());
        assertEquals(a.getPkValue(), his.getRows().get(0).getPkValue());
        // The founder filter column defaults to the id as a string.
        assertEquals("11", his.getFilterColumns().get(0).getDefaultValue());
    }

    @Test
    void publishedRowsOpenInheritedForms() {
        sub(SRC, "A", null);
        sub(SRC, "B", null);
        sub("kem_subscribe", "B", null);
        ListView src = list(SRC, null);
        FormHost.hyperLinkClick(src, "number", 0);
        FormHost.hyperLinkClick(src, "number", 1);
        // Index 0 is the feature-apply form; the draft row opens the bill form itself and the
        // published row its inherited form.
        assertEquals(SRC, src.getChildren().get(1).getFormId());
        assertEquals("kem_subscribe_src_inh", src.getChildren().get(2).getFormId());
        ListView hist = list("kem_subscribe", null);
        FormHost.hyperLinkClick(hist, "number", 0);
        assertNotNull(hist.getChild("kem_subscribe_inh"));
    }

    @Test
    void logAndHistoryButtons() {
        DynamicObject s = sub(SRC, "B", null);
        DynamicObject lone = sub(SRC, "A", null);
        sub("kem_subscribe", "B", s.getPkValue());
        ListView v = list(SRC, null);
        FormHost.itemClick(v, "kem_log");
        // With no selection the log button tips instead of opening.
        assertEquals("请选择要执行的数据。", v.getNotes("tip").get(1));

        FormHost.selectRows(v, s.getPkValue());
        FormHost.itemClick(v, "kem_log");
        FormHost.itemClick(v, "hisversion");
        ListShowParameter log = (ListShowParameter) v.getShownForms().get(1);
        assertEquals("kem_log_bill", log.getBillFormId());
        // The log list gets the selected subscription's key as subid.
        assertEquals(s.getPkValue(), log.getCustomParam("subid"));
        assertEquals("kem_subscribe", ((ListView) v.getChildren().get(2)).getBillFormId());
        // The history list holds the one kem_subscribe row whose founder is s.
        assertEquals(1, ((ListView) v.getChildren().get(2)).getRows().size());

        FormHost.selectRows(v, lone.getPkValue());
        FormHost.itemClick(v, "hisversion");
        assertEquals("暂无历史数据。", v.getNotes("tip").get(2));
        // With no history rows a tip shows and no form opens.
        assertEquals(3, v.getShownForms().size());
    }

    @Test
    void submitUnsubmitCopyChecks() {
        DynamicObject off = save("kem_event", "number", "off", "enable", "0");
        DynamicObject draft = sub(SRC, "A", null);
        DynamicObject pub = sub(SRC, "B", null, true, on, null);
        DynamicObject auto = sub(SRC, "A", "1", true, on, null);
        DynamicObject empty = sub(SRC, "A", "0", false, on, null);
        DynamicObject disabled = sub(SRC, "A", "0", true, off, null);
        ListView v = list(SRC, null);

        // A srcsubtype other than "0" refuses submit, unsubmit and copy before any other check.
        assertEquals("非手工创建的订阅数据，不允许发布。", op(v, "submit", auto));
        assertEquals("非手工创建的订阅数据，不允许撤销。", op(v, "unsubmit", auto));
        assertEquals("非手工创建的订阅数据，不允许复制。", op(v, "copy", auto));
        // Submit also needs a target, an enabled event and draft status.
        assertEquals("请至少维护一个事件目标。", op(v, "submit", empty));
        assertEquals("订阅的事件为禁用状态，请先启用事件再发布订阅。", op(v, "submit", disabled));
        assertEquals("数据状态必须是草稿才能发布。", op(v, "submit", pub));
        assertEquals("数据状态必须是已发布才能撤销。", op(v, "unsubmit", draft));
        // Two selected rows are refused with the single-record tip.
        assertEquals("请勾选单条记录。", op(v, "submit", draft, auto));
        // No refused operation changed a status.
        for (DynamicObject o : new DynamicObject[]{auto, empty, disabled, draft}) {
            assertEquals("A", status(o));
        }

        assertNull(op(v, "submit", draft));
        assertEquals("B", status(draft));
        assertNull(op(v, "unsubmit", pub));
        assertEquals("A", status(pub));
    }

    @Test
    void deleteRefusesGeneratedRowsAndCollectsFounders() {
        DynamicObject h1 = sub("kem_subscribe", "A", 11L);
        // A null srcsubtype does not block delete.
        DynamicObject h2 = sub("kem_subscribe", "A", null, true, on, 12L);
        DynamicObject gen = sub("kem_subscribe", "A", "2", true, on, 13L);
        ListView v = list("kem_subscribe", null);
        // One generated row (srcsubtype "2") refuses the whole batch, so h1 survives and no
        // founders are stored.
        assertEquals("非手工创建的订阅数据，不允许删除。", op(v, "delete", h1, gen));
        assertNotNull(Store.load("kem_subscribe", h1.getPkValue()));
        assertNull(v.getPageCache().get("founderids"));

        assertNull(op(v, "delete", h1, h2));
        assertNull(Store.load("kem_subscribe", h1.getPkValue()));
        String f = v.getPageCache().get("founderids");
        // The founder order in the cache string is not fixed.
        assertTrue("11,12".equals(f) || "12,11".equals(f), f);
        // Only the generated row remains.
        assertEquals(1, v.getRows().size());
    }
}
