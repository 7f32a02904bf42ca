/*
 * Tests the open event list. Opening it presets a self database link and data source, reports the
 * missing licence, and still lists rows. Disabling is refused for events with a status-B
 * subscription, and disable, enable and delete change at once whether a custom event can be
 * published through the event service. event saves an enabled type "5" event with an optional
 * subscription, and publish sends it through KemEventFactory.
 */
package kd.isc.kem.form.plugin.open.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.form.KemTestSupport;

public class KemOpenEventListPluginTest extends KemTestSupport {
    /**
     * Fixed ids of the data source and database link rows the list presets; the tests load them by
     * id.
     */
    private static final long SOURCE = 1838491180434783232L;
    private static final long LINK = 896143281933550592L;

    private static ListView list() {
        return openList("kem_event_open");
    }

    private static Object event(String number, String subStatus) {
        DynamicObject e = save("kem_event", "number", number, "eventtype", "5", "enable", "1");
        if (subStatus != null) {
            save("kem_subscribe", "number", "s_" + number, "eventid", e, "status", subStatus);
        }
        return e.getPkValue();
    }

    private static void publish(String number) {
        KemEventFactory.getEventService().publishCustomEvent(number, Collections.emptyMap(), 0L, null, "r1");
    }

    @Test
    void presetsLinkOnceAndOpensDespiteLicence() {
        event("E1", null);
        ListView v = list();
        // The first opening creates link PREINS_SELF of type self under LINK and points data
        // source SOURCE at it.
        DynamicObject link = Store.load("isc_database_link", LINK);
        assertEquals("PREINS_SELF", link.getString("number"));
        assertEquals("self", link.getString("database_type"));
        assertEquals(LINK, Store.load("isc_data_source", SOURCE).getDynamicObject("dblink").getLong("id"));
        assertEquals("No licence for the feature KemOpenEvent.", v.getNotes("tip").get(0));
        assertEquals("isc_gray_feature_apply", v.getShownForms().get(0).getFormId());
        assertEquals(1, v.getRows().size());
        list();
        // Reopening the list adds no second link.
        assertEquals(1, Store.query("isc_database_link", new QFilter[0]).size());
    }

    @Test
    void existingSelfLinkIsUsed() {
        // An existing self link (id 77) is reused, so no row is ever created under LINK.
        save("isc_database_link", "id", 77L, "database_type", "self");
        list();
        list();
        assertEquals(77L, Store.load("isc_data_source", SOURCE).getDynamicObject("dblink").getLong("id"));
        assertEquals(null, Store.load("isc_database_link", LINK));
    }

    @Test
    void disableBlockedWhileSubscribedAndCacheCleared() {
        // E1 and E2 have status-B subscriptions; E3's subscription is status A.
        Object e1 = event("E1", "B"), e2 = event("E2", "B"), e3 = event("E3", "A");
        ListView v = list();
        FormHost.selectRows(v, e1);
        FormHost.itemClick(v, "tbldisable");
        // The tip is at index 1 because index 0 holds the licence tip from opening.
        assertEquals("当前事件已被订阅不可禁用，请先撤销对应订阅数据。", v.getNotes("tip").get(1));
        FormHost.selectRows(v, e1, e2, e3);
        FormHost.itemClick(v, "tbldisable");
        String msg = v.getNotes("message").get(0);
        // A multi-selection names both subscribed events, joined by "、" in either order, and E1
        // stays enabled.
        assertTrue(msg.matches("禁用失败，编码:(E1、E2|E2、E1)的事件.*"), msg);
        assertEquals("1", Store.load("kem_event", e1).getString("enable"));
        // E3's status-A subscription does not block disabling; publishing works before, throws
        // KemException after, works again after enable, and throws once E3 is deleted.
        publish("E3");
        FormHost.selectRows(v, e3);
        FormHost.itemClick(v, "tbldisable");
        assertEquals("0", Store.load("kem_event", e3).getString("enable"));
        assertThrows(KemException.class, () -> publish("E3"));
        FormHost.itemClick(v, "tblenable");
        publish("E3");
        v.invokeOperation("delete");
        assertThrows(KemException.class, () -> publish("E3"));
    }

    @Test
    void customNewOpensCustomEventOnce() {
        ListView v = list();
        // tblnew_cus opens a child event form of type "1", while tblnew opens one of type "5".
        FormHost.itemClick(v, "tblnew_cus");
        FormView cus = v.getChildren().get(v.getChildren().size() - 1);
        assertEquals("kem_event_open", cus.getFormId());
        assertEquals("1", cus.getModel().getValue("eventtype"));
        FormHost.itemClick(v, "tblnew");
        assertEquals("5", v.getChildren().get(v.getChildren().size() - 1).getModel().getValue("eventtype"));
    }
}
