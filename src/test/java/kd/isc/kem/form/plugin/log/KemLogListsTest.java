/*
 * Checks the log list, the history log list and the node log list by seeding rows with SQL,
 * opening the lists through KemTestSupport, and driving them with FormHost clicks, selections and
 * hyperlinks. The assertions cover the notes, child forms and queue or node rows each action
 * leaves behind. The static helpers log, node and sub build the fixtures, and log always pairs
 * each log with one node row whose id is ten times the log id. daysAgo back-dates rows so the
 * default date window of the node list can be checked, and the queue and trigger tests reuse
 * daysAgo and log.
 */
package kd.isc.kem.form.plugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

/** J21 log list, J22 history log list, J23 node log list. */
public class KemLogListsTest extends KemTestSupport {

    /**
     * The L suffix makes the product a long, so 30 days gives 2,592,000,000 ms without int
     * overflow.
     */
    static Timestamp daysAgo(int days) {
        return new Timestamp(System.currentTimeMillis() - days * 86_400_000L);
    }

    /**
     * Writes a log with status "0" plus node id*10 of type "1", whose output is {"data":{"a":id}};
     * log 1 therefore pairs with node 10, and re-execute later reads that output back as
     * originalData.
     */
    static void log(long id, Object subId, String requestId, int daysAgo) {
        sql("insert into t_kem_log (flogid, fsubid, fstatus, fopdate, frequestid) values (?,?,?,?,?)", id, subId, "0",
                daysAgo(daysAgo), requestId);
        node(id * 10, id, "1", "{\"data\":{\"a\":" + id + "}}", requestId, daysAgo);
    }

    static void node(long id, long logId, String type, String output, String requestId, int daysAgo) {
        sql("insert into t_kem_nodelog (fid, flogid, fnodetype, fopdate, foutput_tag, frequestid) values (?,?,?,?,?,?)",
                id, logId, type, daysAgo(daysAgo), output, requestId);
    }

    /**
     * Each target entry points at a freshly saved action type, so the count of targets sets how
     * many node retries and queue messages a re-execute of this subscription yields.
     */
    static DynamicObject sub(String entity, String status, int targets, Object founder) {
        DynamicObject s = new DynamicObject(entity);
        s.set("status", status);
        s.set("founderid", founder);
        for (int i = 0; i < targets; i++) {
            s.getDynamicObjectCollection("target_entry").addNew().set("actiontype", save("kem_actiontype", "number", "t"));
        }
        return Store.save(s);
    }

    /**
     * Takes the most recently shown form; the cast throws ClassCastException if that form is not a
     * bill.
     */
    private static BillShowParameter lastBill(FormView v) {
        return (BillShowParameter) v.getShownForms().get(v.getShownForms().size() - 1);
    }

    @Test
    void logListButtonsNeedARowAndOpenDetailOrBill() {
        log(1L, 9L, "r1", 0);
        ListView v = openList("kem_log_bill");
        assertNull(v.getVisible("opdesc"));
        for (String b : new String[]{"log_detail", "showlog", "reexcute"}) {
            FormHost.itemClick(v, b);
        }
        // With nothing selected, each of the three buttons adds the same select-one-row tip, so
        // exactly three match and no form opens.
        assertEquals(3, v.getNotes("tip").stream().filter("请勾选一条数据。"::equals).count());
        assertTrue(v.getShownForms().isEmpty());
        FormHost.selectRows(v, 1L);
        FormHost.itemClick(v, "log_detail");
        FormView d = v.getChild("kem_log_detail");
        assertEquals(1L, d.getFormShowParameter().getCustomParam("Id"));
        assertEquals(v.getPageId() + 1, d.getPageId());
        FormHost.itemClick(v, "showlog");
        assertEquals(1L, lastBill(v).getPkId());
        assertEquals(BillOperationStatus.VIEW, lastBill(v).getBillStatus());
        // showlog opens the selected log as a bill in view mode with isDefault 0.
        assertEquals(0, lastBill(v).getCustomParam("isDefault"));

        System.setProperty("env.type", "prod");
        assertEquals(false, openList("kem_log_bill").getVisible("opdesc"));
    }

    @Test
    void logListReExecuteRetriesTargetsAndCountsFailures() {
        // Log 1 has a status-B subscription with two targets, log 2 a status-B one with none, and
        // log 3 a status-A one with one target.
        DynamicObject ok = sub("kem_subscribe", "B", 2, null);
        log(1L, ok.getPkValue(), "r1", 0);
        log(2L, sub("kem_subscribe", "B", 0, null).getPkValue(), "r2", 0);
        log(3L, sub("kem_subscribe", "A", 1, null).getPkValue(), "r3", 0);
        ListView v = openList("kem_log_bill");
        FormHost.selectRows(v, 1L, 2L, 3L);
        FormHost.itemClick(v, "reexcute");
        assertEquals("执行失败，该订阅可能未启用或已被删除。", v.getNotes("tip").get(0));
        String err = v.getNotes("error").get(0);
        // The summary counts two successes and two failures, and the only success note is withheld
        // because the batch had failures.
        assertTrue(err.startsWith("存在失败。成功2条，失败2条。: "), err);
        List<DynamicObject> retried = Store.query("kem_nodelog_bill", new QFilter[]{new QFilter("nodetype", "=", "4")});
        assertEquals(2, retried.size());
        for (DynamicObject r : retried) {
            assertEquals(1L, r.getLong("logid"));
            // Both retried node rows (type 4) belong to log 1, one per target, with retry sequence
            // 1 and the original {"a":1} output in their input.
            assertEquals(1, r.getInt("retryseq"));
            assertTrue(r.getString("input_tag").contains("\"originalData\":{\"a\":1}"));
        }
        assertTrue(v.getNotes("success").isEmpty());
        FormHost.selectRows(v, 1L);
        FormHost.itemClick(v, "reexcute");
        assertEquals("执行成功。", v.getNotes("success").get(0));
        // Two runs of log 1 with two targets each leave 2 + 2 = 4 messages for subscription
        // instance 1.
        assertEquals(4, Store.query("kem_msg_queue", new QFilter[]{new QFilter("subinstanceid", "=", 1L)}).size());
    }

    @Test
    void logListLinksAndParentFilters() {
        DynamicObject src = sub("kem_subscribe_src", "A", 0, null);
        DynamicObject s1 = sub("kem_subscribe", "B", 0, src.getPkValue());
        DynamicObject s2 = sub("kem_subscribe", "B", 0, src.getPkValue());
        log(1L, s1.getPkValue(), "r1", 0);
        log(2L, s2.getPkValue(), "r2", 0);
        // Log 3 points at subscription 77, which does not exist, yet it still appears among the
        // three rows.
        log(3L, 77L, "r3", 0);
        ListView v = openList("kem_log_bill");
        assertEquals(3, v.getRows().size());
        FormHost.hyperLinkClick(v, "id", 0);
        assertEquals(v.getRows().get(0).getPkValue(), v.getChild("kem_log_detail").getFormShowParameter().getCustomParam("Id"));
        // Row order is not assumed, so the index of log 1 is found by id.
        int r1 = v.getRows().indexOf(v.getRows().stream().filter(r -> r.getLong("id") == 1L).findFirst().get());
        FormHost.hyperLinkClick(v, "requestid", r1);
        ListView nodes = (ListView) v.getChild("kem_nodelog_bill");
        assertEquals("kem_log_bill", nodes.getFormShowParameter().getCustomParam("KemSrcHyperLink"));
        assertEquals(1, nodes.getRows().size());
        // The requestid link shows only node 10, the one node written for request r1.
        assertEquals(10L, nodes.getRows().get(0).getLong("id"));

        ListView subs = openList("kem_subscribe");
        FormHost.selectRows(subs, s1.getPkValue());
        // From a subscription the log button lists only that subscription's log; from the source
        // it lists both logs whose subscriptions were founded by it, but not log 3.
        FormHost.itemClick(subs, "kem_log");
        List<DynamicObject> rows = ((ListView) subs.getChild("kem_log_bill")).getRows();
        assertEquals(1, rows.size());
        assertEquals(1L, rows.get(0).getLong("id"));
        ListView srcs = openList("kem_subscribe_src");
        FormHost.selectRows(srcs, src.getPkValue());
        FormHost.itemClick(srcs, "kem_log");
        assertEquals(2, ((ListView) srcs.getChild("kem_log_bill")).getRows().size());
    }

    @Test
    void historyAndNodeLogLinks() {
        log(1L, 9L, "r1", 0);
        // Node 11 joins node 10 under log 1 and request r1; node 21 belongs to log 2, which has no
        // log row.
        node(11L, 1L, "4", null, "r1", 0);
        node(21L, 2L, "4", null, "r2", 0);
        ListView his = openList("kem_log");
        FormHost.hyperLinkClick(his, "opdate", 0);
        assertEquals("kem_log", lastBill(his).getFormId());
        assertEquals(1L, lastBill(his).getPkId());
        assertEquals(BillOperationStatus.VIEW, lastBill(his).getBillStatus());
        FormHost.hyperLinkClick(his, "requestid", 0);
        ListView nodes = (ListView) his.getChild("kem_nodelog");
        assertEquals(2, nodes.getRows().size());
        assertTrue(nodes.getRows().stream().allMatch(r -> r.getLong("logid") == 1L));

        FormHost.hyperLinkClick(nodes, "opdate", 0);
        BillShowParameter p = lastBill(nodes);
        assertEquals("kem_nodelog", p.getFormId());
        assertEquals(nodes.getRows().get(0).getPkValue(), p.getPkId());
        // The node bill's page id is the node list's page id plus the row's pk, so node 10 adds
        // 10.
        assertEquals(nodes.getPageId() + p.getPkId(), p.getPageId());
    }

    @Test
    void nodeLogListFromQueueShowsOlderRows() {
        // A node dated 30 days back is missing from the plain node list but listed when the list
        // is opened with KemSrcHyperLink set to kem_msg_queue.
        node(11L, 1L, "4", null, "r1", 30);
        assertTrue(openList("kem_nodelog_bill").getRows().isEmpty());
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId("kem_nodelog_bill");
        p.setCustomParam("KemSrcHyperLink", "kem_msg_queue");
        assertEquals(1, ((ListView) FormHost.open(p)).getRows().size());
    }
}
