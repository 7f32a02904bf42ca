/*
 * Tests the open-event log list and log detail forms. subWithLog seeds a subscription with target
 * rows, one log row with id LOG that points at it, and that log's event node. Both forms are then
 * driven through FormHost, and the results are read back from the Store. The list re-push and the
 * detail re-execute both write new type "4" node rows and type 3 queue messages, and the
 * assertions count those rows. Each test inserts its node rows with flogid LOG, so the detail form
 * finds them through the Id custom param.
 */
package kd.isc.kem.form.plugin.open.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

/** J19 open event log list, J20 open event log detail. */
public class KemOpenLogPluginTest extends KemTestSupport {
    /**
     * Log id shared by the inserted log row, every node row and the detail form's Id param.
     */
    private static final long LOG = 100L;

    /** A subscription with targets, a log of it and the log's event node (output {"data":{"a":1}}). */
    static DynamicObject subWithLog(String status, int targets) {
        // The action type's actionconfigform points at this form meta, so opening a target from
        // the detail shows kem_target_msg_model.
        DynamicObject form = save("bos_formmeta", "number", "kem_target_msg_model");
        DynamicObject type = save("kem_actiontype", "number", "msg", "actionconfigform", form);
        DynamicObject s = new DynamicObject("kem_subscribe");
        s.set("number", "sub1");
        s.set("status", status);
        s.set("eventid", save("kem_event", "number", "ev1"));
        // Target i gets config {"k":i}, so each target row can be told apart by its config.
        for (int i = 0; i < targets; i++) {
            DynamicObject t = s.getDynamicObjectCollection("target_entry").addNew();
            t.set("actiontype", type);
            t.set("actionconfig_tag", "{\"k\":" + i + "}");
        }
        Store.save(s);
        // Inserts the log row with status "0" and requestid "r1"; the re-push copies that request
        // id into the new target node rows.
        sql("insert into t_kem_log (flogid, fsubid, fsubnumber, fstatus, fopdate, frequestid) values (?,?,?,?,?,?)",
                LOG, s.getPkValue(), "sub1", "0", ago(0), "r1");
        // Inserts the event node (type "1", node id 0, retry seq 0); its output is the event data
        // the re-push wraps as originalData.
        node(1L, "1", 0, null, "{\"data\":{\"a\":1}}", 0);
        return s;
    }

    static Timestamp ago(int hours) {
        // Multiplies by a long so that large hour counts cannot overflow int; for example, ago(3)
        // is now minus 10,800,000 ms.
        return new Timestamp(System.currentTimeMillis() - hours * 3600_000L);
    }

    static void node(long id, String type, long nodeId, String input, String output, int seq) {
        // Sets opdate to ago(3 - seq), so a higher retry seq is always newer: seq 0 is 3 hours
        // back and seq 2 is 1 hour back.
        sql("insert into t_kem_nodelog (fid, flogid, fnodeid, fnodetype, fstatus, fopdate, finput_tag, foutput_tag, fretryseq)"
                + " values (?,?,?,?,?,?,?,?,?)", id, LOG, nodeId, type, "1", ago(3 - seq), input, output, seq);
    }

    static List<DynamicObject> targetLogs() {
        // Node rows of type "4", the type that the target-attempt rows in these tests use.
        return Store.query("kem_nodelog_bill", new QFilter[]{new QFilter("nodetype", "=", "4")});
    }

    static List<DynamicObject> targetMessages() {
        return Store.query("kem_msg_queue", new QFilter[]{new QFilter("type", "=", 3)});
    }

    @Test
    void logListOpensDetailAndRePushesEveryTargetAfterConfirm() {
        DynamicObject s = subWithLog("B", 2);
        ListView v = openList("kem_open_log_bill");
        // The licence check fails and shows the feature-apply form, but the list still opens and
        // stays usable below.
        assertEquals("No licence for the feature KemOpenEvent.", v.getNotes("tip").get(0));
        assertEquals("isc_gray_feature_apply", v.getShownForms().get(0).getFormId());
        FormHost.hyperLinkClick(v, "opdate", 0);
        assertEquals(LOG, v.getChild("kem_log_open_detail").getFormShowParameter().getCustomParam("Id"));
        // The link opens the detail form and no nested log list.
        assertEquals(null, v.getChild("kem_open_log_bill"));

        FormHost.selectRows(v, LOG);
        v.invokeOperation("reexcute_target");
        assertEquals("reexcute_target", v.getNotes("confirmId").get(0));
        // A declined confirm pushes nothing.
        FormHost.answerConfirm(v, "reexcute_target", false);
        assertTrue(targetLogs().isEmpty());
        FormHost.answerConfirm(v, "reexcute_target", true);
        // Two accepted confirms each push both targets, which gives 2 success notes and 2 × 2 = 4
        // target node rows.
        FormHost.answerConfirm(v, "reexcute_target", true);
        assertEquals(2, v.getNotes("success").size());
        List<DynamicObject> logs = targetLogs();
        assertEquals(4, logs.size());
        for (DynamicObject t : s.getDynamicObjectCollection("target_entry")) {
            // Each target's retry seq counts up per push (1 then 2), separately for each target
            // id.
            long[] seqs = logs.stream().filter(l -> l.getLong("nodeid") == t.getLong("id"))
                    .mapToLong(l -> l.getLong("retryseq")).sorted().toArray();
            assertEquals("[1, 2]", java.util.Arrays.toString(seqs));
        }
        // The pushed input wraps the event node's output data {"a":1} under originalData.
        assertTrue(logs.get(0).getString("input_tag").contains("\"originalData\":{\"a\":1}"));
        assertEquals("r1", logs.get(0).getString("requestid"));
        List<DynamicObject> msgs = targetMessages();
        assertEquals(4, msgs.size());
        assertEquals("C1", msgs.get(0).getString("status"));
        assertEquals(LOG, msgs.get(0).getLong("subinstanceid"));
    }

    @Test
    void logListRePushOfUnpublishedSubscriptionOnlyTips() {
        subWithLog("A", 1);
        ListView v = openList("kem_open_log_bill");
        FormHost.selectRows(v, LOG);
        v.invokeOperation("reexcute_target");
        FormHost.answerConfirm(v, "reexcute_target", true);
        // Index 1, because index 0 holds the licence tip shown on open.
        assertEquals("执行失败，该订阅可能未启用或已被删除。", v.getNotes("tip").get(1));
        assertTrue(v.getNotes("success").isEmpty());
        assertEquals(1, v.getNotes("error").size());
        assertTrue(targetMessages().isEmpty());
    }

    private static FormView detail() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kem_log_open_detail");
        p.setCustomParam("Id", LOG);
        return FormHost.open(p);
    }

    @Test
    void detailShowsNewestAttemptReExecutesAndOpensTarget() {
        DynamicObject s = subWithLog("B", 1);
        long target = s.getDynamicObjectCollection("target_entry").get(0).getLong("id");
        DynamicObject open = new DynamicObject("kem_sub_open");
        open.set("push", true);
        // The kem_sub_open row with push true links this subscription, and that gives the detail's
        // push field.
        open.getDynamicObjectCollection("openeventsubdetl").addNew().set("subid", s);
        Store.save(open);
        String in = "{\"subId\":1,\"targetId\":2,\"data\":{\"originalData\":{\"a\":1}}}";
        // Two attempts for the same target; seq 2 has the later opdate, so the detail shows it.
        node(2L, "4", target, in, "{\"old\":1}", 1);
        node(3L, "4", target, in, "{\"new\":2}", 2);
        FormView d = detail();
        assertEquals("sub1", d.getModel().getValue("subnumber"));
        assertEquals(true, d.getModel().getValue("push"));
        assertEquals("{\"data\":{\"a\":1}}", d.getModel().getValue("evt_output_tag"));
        assertEquals("第2次", d.getModel().getValue("retryseq"));
        // CR characters are removed, so the pretty-printed JSON compares the same under any line
        // separator.
        assertEquals("{\n  \"new\" : 2\n}", ((CodeEdit) d.getControl("codeoutput")).getText().replace("\r", ""));
        // The input editor shows only the originalData part of the newest attempt's input.
        assertEquals("{\n  \"a\" : 1\n}", ((CodeEdit) d.getControl("codeinput")).getText().replace("\r", ""));

        d.invokeOperation("reexecute");
        assertEquals("reexecute", d.getNotes("confirmId").get(0));
        FormHost.answerConfirm(d, "reexecute", true);
        assertEquals("执行成功。", d.getNotes("success").get(0));
        // Re-execute adds attempt 3 and refreshes the shown retry seq.
        assertEquals("第3次", d.getModel().getValue("retryseq"));
        assertEquals(1, targetMessages().size());

        FormHost.itemClick(d, "sub_open");
        FormShowParameter t = d.getShownForms().get(0);
        assertEquals("kem_target_table", t.getFormId());
        // formid comes from the target's action type through its actionconfigform number.
        assertEquals("kem_target_msg_model", t.getCustomParam("formid"));
        assertEquals("{\"k\":0}", t.getCustomParam("actionconfig_tag"));
        assertEquals(OperationStatus.VIEW, t.getStatus());
        assertEquals(String.valueOf(s.get("eventid.id")), t.getCustomParam("eventid"));
    }

    @Test
    void detailReExecuteOfUnpublishedSubscriptionTips() {
        subWithLog("A", 1);
        FormView d = detail();
        d.invokeOperation("reexecute");
        FormHost.answerConfirm(d, "reexecute", true);
        assertEquals("执行失败，该订阅可能未启用或已被删除。", d.getNotes("tip").get(0));
        // The refused re-execute writes no target node rows.
        assertTrue(targetLogs().isEmpty());
    }
}
