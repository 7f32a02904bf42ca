/*
 * Runs the queue screens end to end. It inserts two queue messages, opens the queue card and the
 * message queue list, re-queues message 2 through the list's repush operation, and prints the
 * card's count, the notes and the list rows before and after.
 */
package kd.isc.kem.example;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.common.constants.Constants;

/**
 * The host's part, once: puts queue messages into the store, opens the queue card and the message
 * queue list through the stand-in host, re-queues a finished message as a user would, and prints
 * what the views show.
 */
public class KemExample {

    public static void main(String[] args) {
        // fsubinstanceid, fmodifytime and ftimes are left out of the insert.
        String sql = "insert into t_kem_queue (fid, fqueue, ftype, fpriority, fstatus, fdata, fsubid, fcreatetime, fremark, frequestid, fctx)"
                + " values (?, 'kem_event_queue', 1, 1, ?, ?, 0, ?, ?, ?, ?)";
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The same JSON shape that KemQueue writes for fctx.
        String ctx = "{\"userId\":\"2\",\"userName\":\"demo\"}";
        // Message 1 has status C1, the queued status used by KemQueue.
        DB.update(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, new Object[]{1L, "C1", "{\"orderNo\":\"A-1\"}", now, "order_created", "req-1", ctx});
        // Message 2 has status E1; it is the one selected and re-queued below.
        DB.update(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, new Object[]{2L, "E1", "{\"orderNo\":\"A-2\"}", now, "order_created", "req-2", ctx});

        FormShowParameter card = new FormShowParameter();
        card.setFormId("kem_queuecard");
        FormView cardView = FormHost.open(card);
        // Reads the queued count that the card shows in label_num.
        System.out.println("Queue card, queued messages: " + ((Label) cardView.getControl("label_num")).getText());

        ListShowParameter list = new ListShowParameter();
        list.setBillFormId("kem_msg_queue");
        ListView listView = (ListView) FormHost.open(list);
        print("Message queue list", listView);

        // Selects message 2 in the list so that repush acts on it.
        FormHost.selectRows(listView, 2L);
        listView.invokeOperation("repush");
        System.out.println("After re-queueing message 2: " + listView.getNotes("success") + listView.getNotes("tip"));
        print("Message queue list", listView);
        // Clicks refresh so the card reads its count again after the re-queue.
        FormHost.click(cardView, "refresh");
        System.out.println("Queue card, queued messages: " + ((Label) cardView.getControl("label_num")).getText());
    }

    /**
     * Prints one line per row: id, status, remark and data, in the view's order.
     */
    private static void print(String title, ListView view) {
        System.out.println(title + ":");
        for (DynamicObject row : view.getRows()) {
            System.out.println("  " + row.get("id") + "  " + row.get("status") + "  " + row.get("remark") + "  " + row.get("data"));
        }
    }
}
