/*
 * Covers the repush operation and the hyperlinks of the message queue list. msg inserts queue rows
 * by SQL with a fixed queue name, priority 2, subscription 7 and data {"a":id}, and queued reads
 * back the rows in status C1, the status the requeued copies carry. Repush needs a selection,
 * accepts only statuses E1, T1 and F1 with types 1 and 3, and refuses the whole selection if any
 * row falls outside that. The links lead from a message to its instance log, or to the history log
 * when no instance log exists, and from its request id to the logs.
 */
package kd.isc.kem.form.plugin.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.isc.kem.form.KemTestSupport;

/** J24 message queue: re-queue (E1/T1/F1, type 1/3, all or nothing) and links. */
public class KemMsgQueueListPluginTest extends KemTestSupport {
    /**
     * Context naming user 42, used to check that a requeued message keeps the user of the original
     * message.
     */
    private static final String BOB = "{\"userId\":\"42\",\"userName\":\"bob\"}";

    static void msg(long id, String status, int type, String ctx, long instance, String requestId, int daysAgo) {
        sql("insert into t_kem_queue (fid, fqueue, ftype, fpriority, fstatus, fdata, fsubid, fsubinstanceid, fcreatetime,"
                + " fremark, frequestid, fctx) values (?,?,?,?,?,?,?,?,?,?,?,?)", id, "kem_event_queue", type, 2, status,
                "{\"a\":" + id + "}", 7L, instance, KemLogListsTest.daysAgo(daysAgo), "rm", requestId, ctx);
    }

    private static List<DynamicObject> queued() {
        return Store.query("kem_msg_queue", new QFilter[]{new QFilter("status", "=", "C1")});
    }

    @Test
    void repushRequeuesUnderTheMessageUser() {
        msg(1L, "E1", 1, BOB, 70L, "r1", 0);
        msg(2L, "F1", 3, null, 70L, "r1", 0);
        ListView v = openList("kem_msg_queue");
        v.invokeOperation("repush");
        assertEquals("请选择需要操作的数据。", v.getNotes("tip").get(0));
        FormHost.selectRows(v, 1L, 2L);
        v.invokeOperation("repush");
        assertEquals("排队成功。", v.getNotes("success").get(0));
        List<DynamicObject> q = queued();
        assertEquals(2, q.size());
        DynamicObject ev = q.stream().filter(m -> m.getInt("type") == 1).findFirst().get();
        // The copy gets a new id above both seeded ids but keeps data, priority, subscription and
        // request id.
        assertTrue(ev.getLong("id") > 2L);
        assertEquals("{\"a\":1}", ev.getString("data"));
        assertEquals(2, ev.getInt("priority"));
        assertEquals(7L, ev.getLong("subid"));
        assertEquals("r1", ev.getString("requestid"));
        assertTrue(ev.getString("ctx").contains("\"userId\":\"42\""), ev.getString("ctx"));
        DynamicObject target = q.stream().filter(m -> m.getInt("type") == 3).findFirst().get();
        // Message 2 had no ctx, so its copy carries the current user 1, and the request context is
        // still user 1 afterwards.
        assertTrue(target.getString("ctx").contains("\"userId\":\"1\""), target.getString("ctx"));
        assertEquals("1", RequestContext.get().getUserId());
        // Two originals plus two copies give four rows.
        assertEquals(4, v.getRows().size());
    }

    @Test
    void repushChecksStatusAndTypeAllOrNothing() {
        msg(1L, "E1", 1, null, 0L, null, 0);
        msg(2L, "T1", 3, null, 0L, null, 0);
        msg(3L, "F1", 1, null, 0L, null, 0);
        msg(4L, "C1", 1, null, 0L, null, 0);
        msg(5L, "T1", 2, null, 0L, null, 0);
        ListView v = openList("kem_msg_queue");
        // {1,4} is refused because 4 is in C1, and {3,5} because 5 is type 2; each refusal adds
        // the same tip and queues nothing, so only row 4 counts as C1 until rows 1 to 3 add three
        // copies, making 4.
        Object[][] refused = {{1L, 4L}, {3L, 5L}};
        for (Object[] sel : refused) {
            FormHost.selectRows(v, sel);
            v.invokeOperation("repush");
        }
        assertEquals(2, v.getNotes("tip").stream().filter("请选择状态(完成/错误/丢弃)，类型(事件消息/目标消息)的数据进行重新排队。"::equals).count());
        assertEquals(1, queued().size());
        FormHost.selectRows(v, 1L, 2L, 3L);
        v.invokeOperation("repush");
        assertEquals(4, queued().size());
    }

    @Test
    void linksToInstanceLogAndRequestLogs() {
        // Log 70 is 30 days old and log 71 current; message 1 points at instance 70, and message 2
        // at 80, which has no log row.
        KemLogListsTest.log(70L, 9L, "r1", 30);
        KemLogListsTest.log(71L, 9L, "r2", 0);
        msg(1L, "E1", 1, null, 70L, "r1", 0);
        msg(2L, "E1", 1, null, 80L, null, 0);
        ListView v = openList("kem_msg_queue");
        // Row order is not fixed, so m1 is the index of message 1.
        int m1 = v.getRows().get(0).getLong("id") == 1L ? 0 : 1;
        FormHost.hyperLinkClick(v, "subinstanceid", m1);
        assertEquals(70L, v.getChild("kem_log_detail").getFormShowParameter().getCustomParam("Id"));
        FormHost.hyperLinkClick(v, "subinstanceid", 1 - m1);
        // With no log row for instance 80, the link opens history log 80 in view mode as the
        // second shown form.
        BillShowParameter his = (BillShowParameter) v.getShownForms().get(1);
        assertEquals("kem_log", his.getFormId());
        assertEquals(80L, his.getPkId());
        assertEquals(BillOperationStatus.VIEW, his.getBillStatus());
        FormHost.hyperLinkClick(v, "requestid", m1);
        // Request r1 lists only log 70 despite its age, since log 71 carries r2.
        List<DynamicObject> logs = ((ListView) v.getChild("kem_log_bill")).getRows();
        assertEquals(1, logs.size());
        assertEquals(70L, logs.get(0).getLong("id"));
    }
}
