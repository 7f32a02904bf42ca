/*
 * Tests the subscription test form, which opens from a subscription bill. It builds a sample JSON
 * payload from the event's data_entry parameter tree. Clicking test parses the edited JSON and
 * queues one kem_msg_queue row for the subscription; the form then closes and returns that row's
 * subinstanceid. Each attempt also updates kem_statdata_sum counts of triggers, successes and
 * failures. A timed subscription is refused without queueing a row or changing those counts.
 */
package kd.isc.kem.form.plugin.sub;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

public class KemSubscribeTestPluginTest extends KemTestSupport {

    private static DynamicObject event() {
        DynamicObject ev = new DynamicObject("kem_event");
        ev.set("number", "order_created");
        ev.set("enable", "1");
        DynamicObjectCollection rows = ev.getDynamicObjectCollection("data_entry");
        // Row 2's pid 1 nests amount under order, and order and no have pid 0 and are top level.
        for (Object[] p : new Object[][]{{1L, 0L, "order"}, {2L, 1L, "amount"}, {3L, 0L, "no"}}) {
            DynamicObject r = rows.addNew();
            r.set("id", p[0]);
            r.set("pid", p[1]);
            r.set("paraname", p[2]);
        }
        return Store.save(ev);
    }

    /** The subscription form opens the test form for its subscription. */
    private static FormView openTest(DynamicObject sub, Object eventId, String triggertype) {
        // Opened as a child of the subscription bill, so the test form has a parent and is read
        // back with getChild.
        FormView parent = openBill("kem_subscribe_src", sub.getPkValue());
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kem_subscribe_test");
        p.setCustomParam("subId", sub.getPkValue());
        p.setCustomParam("eventid", eventId);
        p.setCustomParam("triggertype", triggertype);
        parent.showForm(p);
        return parent.getChild("kem_subscribe_test");
    }

    private static long[] triggers() {
        // Reads the first stat row, so at least one trigger must have been counted first.
        DynamicObject r = Store.query("kem_statdata_sum", null).get(0);
        return new long[]{r.getLong("evttriggercnt"), r.getLong("evttriggersuccnt"), r.getLong("evttriggerfailcnt")};
    }

    @Test
    void samplePayloadPublishedToTheSubscription() {
        DynamicObject ev = event();
        DynamicObject sub = save("kem_subscribe_src", "status", "B", "eventid", ev, "triggertype", "1");
        FormView v = openTest(sub, ev.getPkValue(), "1");
        CodeEdit edit = v.getControl("codeeditap");
        // The sample nests children under parents and leaves each leaf null; whitespace is
        // stripped before comparing.
        assertEquals("{\"order\":{\"amount\":null},\"no\":null}", edit.getText().replaceAll("\\s", ""));

        edit.setText("{\"order\":{\"amount\":5},\"no\":\"N1\"}");
        FormHost.click(v, "test");
        List<DynamicObject> queued = Store.query("kem_msg_queue", null);
        assertEquals(1, queued.size());
        assertEquals(sub.getPkValue(), queued.get(0).getLong("subid"));
        assertEquals(5, JSON.parseObject(queued.get(0).getString("data")).getJSONObject("order").getIntValue("amount"));
        assertEquals(queued.get(0).getLong("subinstanceid"), v.getReturnData());
        assertTrue(v.isClosed());
        // One trigger, one success, no failure.
        assertArrayEquals(new long[]{1, 1, 0}, triggers());
    }

    @Test
    void badJsonAndTimedSubscriptionAreRefused() {
        DynamicObject ev = event();
        DynamicObject sub = save("kem_subscribe_src", "status", "B", "eventid", ev, "triggertype", "1");
        FormView v = openTest(sub, ev.getPkValue(), "1");
        ((CodeEdit) v.getControl("codeeditap")).setText("{order:");
        FormHost.click(v, "test");
        assertEquals(1, v.getNotes("error").size());
        assertFalse(v.isClosed());
        // The failed parse still counts as one trigger and one failure.
        assertArrayEquals(new long[]{1, 0, 1}, triggers());

        DynamicObject timed = save("kem_subscribe_src", "status", "B", "eventid", ev, "triggertype", "2");
        // Trigger type "2" opens with no event id.
        FormView t = openTest(timed, null, "2");
        FormHost.click(t, "test");
        assertEquals("定时触发的事件订阅暂不支持测试", t.getNotes("tip").get(0));
        ((CodeEdit) t.getControl("codeeditap")).setText("{\"no\":\"N1\"}");
        FormHost.click(t, "test");
        // Editing the text changes nothing; the refusal repeats.
        assertEquals("定时触发的事件订阅暂不支持测试", t.getNotes("tip").get(1));
        assertTrue(Store.query("kem_msg_queue", null).isEmpty());
        // The counts stay at the earlier failed attempt's values.
        assertArrayEquals(new long[]{1, 0, 1}, triggers());
    }
}
