/*
 * Tests the trigger log list's repush and request link, and the trigger log table that hosts the
 * event queue. trigger inserts rows with status "0", message id "m"+id and request id "q"+id.
 * published saves an event of a given type and enable flag with a status-B subscription and
 * returns the subscription pk, so queue rows can be matched on subid. Repush routes type 1 through
 * $EventNumber$ and type 2 through $RequestUrl$; other types and disabled events are recorded in
 * the log's error_tag rather than failing the operation.
 */
package kd.isc.kem.form.plugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

/** J25 trigger log list (re-push by event type, failures on the log), J26 trigger log table. */
public class KemTriggerLogPluginTest extends KemTestSupport {

    private static void trigger(long id, int type, String ext, String data) {
        sql("insert into t_kem_trigger_log (fid, feventtype, fstatus, fdata_tag, fext_tag, fmessageid, frequestid, fcreatetime)"
                + " values (?,?,?,?,?,?,?,?)", id, type, "0", data, ext, "m" + id, "q" + id, KemLogListsTest.daysAgo(0));
    }

    private static Object published(String number, String type, String enable) {
        DynamicObject e = save("kem_event", "number", number, "eventtype", type, "enable", enable);
        return save("kem_subscribe", "eventid", e, "status", "B").getPkValue();
    }

    private static DynamicObject log(long id) {
        return Store.load("kem_trigger_log", id);
    }

    @Test
    void repushReplaysSdkAndWebHookAndRecordsFailures() {
        Object sdk = published("evsdk", "1", "1");
        Object hook = published("hook1", "2", "1");
        published("evoff", "1", "0");
        // Log 1 names the enabled evsdk, log 2 a webhook URL ending in hook1 with header, query
        // and uuid, log 3 has type 5, and log 4 names the disabled evoff.
        trigger(1L, 1, "{\"$EventNumber$\":\"evsdk\"}", "{\"a\":1}");
        trigger(2L, 2, "{\"$RequestUrl$\":\"http://h/kem/hook1\",\"$header$\":{\"h\":\"1\"},\"$QueryString$\":{\"q\":\"v\"},"
                + "\"__kem_uuid__\":\"u1\"}", null);
        trigger(3L, 5, "{}", "{}");
        trigger(4L, 1, "{\"$EventNumber$\":\"evoff\"}", "{}");
        ListView v = openList("kem_trigger_log");
        assertEquals(false, v.getVisible("btnnew"));
        assertEquals(false, v.getVisible("btndel"));
        v.invokeOperation("repush");
        assertEquals("请选择需要操作的数据。", v.getNotes("tip").get(0));

        FormHost.selectRows(v, 1L, 2L, 3L, 4L);
        v.invokeOperation("repush");
        // The operation still reports success; only logs 1 and 2 move to status "1", while 3 and 4
        // keep their errors.
        assertEquals("推送成功。", v.getNotes("success").get(0));
        assertEquals("1", log(1L).getString("status"));
        assertEquals("1", log(2L).getString("status"));
        assertEquals("0", log(3L).getString("status"));
        assertTrue(log(3L).getString("error_tag").contains("该事件类型不支持重推。"));
        assertTrue(log(4L).getString("error_tag").contains("事件已禁用：evoff"));
        List<DynamicObject> q = Store.query("kem_msg_queue", new QFilter[0]);
        // One queue message per successful replay, so two.
        assertEquals(2, q.size());
        DynamicObject s = q.stream().filter(m -> sdk.equals(m.get("subid"))).findFirst().get();
        assertTrue(s.getString("data").contains("\"a\":1") && s.getString("data").contains("\"$TriggerLogId$\":1"));
        // The SDK message merges the stored data with $TriggerLogId$, joins the event number and
        // message id in the remark, and copies request id q1.
        assertEquals("evsdk m1", s.getString("remark"));
        assertEquals("q1", s.getString("requestid"));
        DynamicObject h = q.stream().filter(m -> hook.equals(m.get("subid"))).findFirst().get();
        // The webhook message data carries the query string and the uuid from the ext JSON.
        assertTrue(h.getString("data").contains("\"q\":\"v\"") && h.getString("data").contains("\"__kem_uuid__\":\"u1\""));
    }

    @Test
    void requestIdOpensItsQueueMessages() {
        trigger(1L, 1, "{}", "{}");
        // Message 5 is 30 days old but carries q1, so it is listed; message 6 carries q2 and is
        // not.
        KemMsgQueueListPluginTest.msg(5L, "E1", 1, null, 0L, "q1", 30);
        KemMsgQueueListPluginTest.msg(6L, "E1", 1, null, 0L, "q2", 0);
        ListView v = openList("kem_trigger_log");
        FormHost.hyperLinkClick(v, "requestid", 0);
        List<DynamicObject> rows = ((ListView) v.getChild("kem_msg_queue")).getRows();
        assertEquals(1, rows.size());
        assertEquals(5L, rows.get(0).getLong("id"));
    }

    @Test
    void tableEmbedsEventQueueAndClosesWithIt() {
        FormView t = open("kem_trigger_log_table");
        FormView q = t.getChild("isc_con_evt_que");
        FormShowParameter p = q.getFormShowParameter();
        assertEquals(ShowType.InContainer, p.getOpenStyle().getShowType());
        // The event queue form is shown inside the table's flex_isc container, and closing it
        // closes the table as well.
        assertEquals("flex_isc", p.getOpenStyle().getTargetKey());
        FormHost.closeChild(q, null);
        assertTrue(t.isClosed());
    }
}
