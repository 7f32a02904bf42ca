/*
 * Tests the open event bill form. A new custom event (addType "cus") needs a business app, and
 * saving builds a group chain under KemOpenEvt keyed by hashed long numbers. Choosing a business
 * object fills the operation combo and the group, and loading an event rebuilds empty config
 * numbers from the parent chain of its data entry. The field config dialog opens only with a
 * business object. app and bizObject save a cloud/app pair and an entity object on each call, and
 * group looks up an event group by number, returning null when there is none.
 */
package kd.isc.kem.form.plugin.open.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.kem.form.KemTestSupport;

public class KemOpenEventBasePluginTest extends KemTestSupport {

    private static FormView newEvent(String addType) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("kem_event_open");
        p.setCustomParam("addType", addType);
        return FormHost.open(p);
    }

    private static DynamicObject app() {
        DynamicObject cloud = save("bos_devportal_bizcloud", "number", "SCM", "name", new LocaleString("Supply"));
        return save("bos_devportal_bizapp", "number", "SAL", "name", "Sales", "bizcloud", cloud);
    }

    private static DynamicObject group(String number) {
        List<DynamicObject> g = Store.query("kem_eventgroup", new QFilter("number", "=", number).toArray());
        return g.isEmpty() ? null : g.get(0);
    }

    private static DynamicObject bizObject() {
        return save("bos_entityobject", "number", "sal_order", "name", "Order", "modeltype", "billform",
            "dentityid", "sal_order", "bizappid", app());
    }

    @Test
    void customEventTakesAppAndSaveCreatesGroups() {
        DynamicObject app = app();
        FormView v = newEvent("cus");
        // A custom event gets type "1" and an enabled, mandatory bizapp, so saving without it only
        // notes the missing bizapp and stores nothing.
        assertEquals("1", v.getModel().getValue("eventtype"));
        assertTrue(v.getEnabled("bizapp"));
        assertTrue(((BasedataEdit) v.getControl("bizapp")).isMustInput());
        FormHost.setValue(v, "number", "cus_evt");
        FormHost.itemClick(v, "bar_save");
        assertEquals(Arrays.asList("请填写必录项：bizapp"), v.getNotes("operation"));
        assertTrue(Store.query("kem_event", new QFilter[0]).isEmpty());
        FormHost.setValue(v, "bizapp", app.getPkValue());
        v.invokeOperation("save");
        DynamicObject cloud = group("SCM");
        DynamicObject appGroup = group("SAL");
        // Group ids are the absolute murmur64 hash of the long number: "KemOpenEvt.SCM" for the
        // cloud, and "KemOpenEvt.SCMSAL" for the app, the cloud's long number with the app number
        // appended and no separator.
        assertEquals(Math.abs(Hash.mur64("KemOpenEvt.SCM".getBytes())), cloud.getLong("id"));
        assertEquals("Supply", cloud.getString("name"));
        // The cloud group hangs under the KemOpenEvt root and takes its name from the cloud's
        // LocaleString.
        assertEquals(group("KemOpenEvt").getPkValue(), cloud.get("parent"));
        assertEquals("KemOpenEvt.SCMSAL", appGroup.getString("longnumber"));
        assertEquals(Math.abs(Hash.mur64("KemOpenEvt.SCMSAL".getBytes())), appGroup.getLong("id"));
        assertEquals(cloud.getPkValue(), appGroup.getDynamicObject("parent").getPkValue());
        DynamicObject saved = Store.load("kem_event", v.getModel().getDataEntity().getPkValue());
        assertEquals(appGroup.getPkValue(), saved.getDynamicObject("group").getPkValue());
        // The event and both groups all reference the data source numbered KemOpenEvt.
        for (DynamicObject o : new DynamicObject[]{saved, cloud, appGroup}) {
            assertEquals("KemOpenEvt", o.getDynamicObject("datasourceid").getString("number"));
        }
        assertEquals(saved.getPkValue(), openList("kem_event_open").getRows().get(0).getPkValue());
        // a second event of the app reuses the group
        FormView second = newEvent("cus");
        FormHost.setValue(second, "number", "cus_evt2");
        FormHost.setValue(second, "bizapp", app.getPkValue());
        second.invokeOperation("save");
        // The second save adds no group: the root, cloud and app groups stay three, and the event
        // takes the existing app group.
        assertEquals(3, Store.query("kem_eventgroup", new QFilter[0]).size());
        assertEquals(appGroup.getPkValue(), ((DynamicObject) second.getModel().getValue("group")).getPkValue());
    }

    @Test
    void businessObjectGivesOperationsAndItsAppGroup() {
        DynamicObject obj = bizObject();
        save("bos_entity_operate", "entity", "sal_order", "key", "audit", "type", "audit", "name", "审核");
        save("bos_entity_operate", "entity", "sal_order", "key", "refresh", "type", "refresh", "name", "刷新");
        FormView v = newEvent(null);
        v.getModel().createNewEntryRow("data_entry");
        FormHost.setValue(v, "bizobjectid", obj.getPkValue());
        // Choosing the business object clears the data entry row created before it.
        assertTrue(v.getModel().getEntryEntity("data_entry").isEmpty());
        // Only the audit operation is offered, captioned as name(key); the refresh operation is
        // left out.
        assertEquals("audit:审核(audit)", ((ComboEdit) v.getControl("operation")).getComboItems().stream()
            .map(i -> i.getValue() + ":" + i.getCaption()).collect(Collectors.joining(",")));
        // 201 characters exceed the 200 limit: a tip appears, no mandatory note is raised, and
        // nothing is saved.
        FormHost.setValue(v, "operation", String.join("", java.util.Collections.nCopies(201, "a")));
        FormHost.itemClick(v, "bar_save");
        assertEquals(Arrays.asList("“操作”仅支持200个字符，请修改后再保存。"), v.getNotes("tip"));
        assertTrue(v.getNotes("operation").isEmpty());
        assertTrue(Store.query("kem_event", new QFilter[0]).isEmpty());
        FormHost.setValue(v, "operation", ",audit,");
        v.invokeOperation("save");
        // The group is taken from the business object's app, giving the same KemOpenEvt.SCMSAL
        // group.
        assertEquals("KemOpenEvt.SCMSAL", ((DynamicObject) v.getModel().getValue("group")).getString("longnumber"));
        v.getModel().setValue("bizobjectnumber", "sal_order");
        FormHost.setValue(v, "bizobjectid", null);
        // Clearing bizobjectid also clears bizobjectnumber.
        assertNull(v.getModel().getValue("bizobjectnumber"));
    }

    /**
     * Adds a data entry row whose pid is the parent row id, with 0 for a top-level row.
     */
    private static void row(DynamicObjectCollection rows, long id, long pid, String name, String number) {
        DynamicObject r = rows.addNew();
        r.set("id", id);
        r.set("pid", pid);
        r.set("paraname", name);
        r.set("confignumber", number);
    }

    private static List<String> numbers(FormView v) {
        return v.getModel().getEntryEntity("data_entry").stream().map(r -> r.getString("confignumber")).collect(Collectors.toList());
    }

    @Test
    void missingConfigNumbersAreBuilt() {
        DynamicObject e = new DynamicObject("kem_event");
        e.set("number", "open1");
        e.set("eventtype", "5");
        DynamicObjectCollection rows = e.getDynamicObjectCollection("data_entry");
        // Names are joined along the parent chain, so row 12 under 11 becomes "order.amount" and
        // row 15 under 14 becomes "order.lines.qty". Row 14 is rebuilt to "order.lines" despite
        // "keep", and top-level "id" becomes "PrimaryKey" despite "x".
        row(rows, 11, 0, "order", "");
        row(rows, 12, 11, "amount", "");
        row(rows, 13, 0, "id", "x");
        row(rows, 14, 11, "lines", "keep");
        row(rows, 15, 14, "qty", "");
        assertEquals(Arrays.asList("order", "order.amount", "PrimaryKey", "order.lines", "order.lines.qty"),
            numbers(openBill("kem_event_open", Store.save(e).getPkValue())));
        // nothing is empty: the stored numbers stay
        DynamicObject full = new DynamicObject("kem_event");
        full.set("eventtype", "5");
        row(full.getDynamicObjectCollection("data_entry"), 21, 0, "id", "myId");
        assertEquals(Arrays.asList("myId"), numbers(openBill("kem_event_open", Store.save(full).getPkValue())));
    }

    @Test
    void fieldConfigDialogNeedsBusinessObject() {
        FormView v = newEvent(null);
        // Without a business object only a tip appears and no dialog opens.
        v.invokeOperation("api_addformobj");
        assertEquals(Arrays.asList("请选择业务对象。"), v.getNotes("tip"));
        assertTrue(v.getShownForms().isEmpty());
        DynamicObject obj = bizObject();
        FormHost.setValue(v, "bizobjectid", obj.getPkValue());
        int a = v.getModel().createNewEntryRow("data_entry");
        v.getModel().setValue("confignumber", "order.amount", a);
        // The second row is custom and has no config number.
        v.getModel().setValue("iscustom", true, v.getModel().createNewEntryRow("data_entry"));
        v.invokeOperation("api_addformobj");
        FormShowParameter p = v.getShownForms().get(0);
        assertEquals("kem_eventconfigs", p.getFormId());
        assertEquals("sal_order", p.getCustomParam("entitynumber"));
        // configfields holds one map per entry row: the first carries its config number and the
        // custom row's map is empty. The context passes the business object as a RefbillField with
        // its pk.
        List<Map<String, Object>> fields = (List<Map<String, Object>>) p.getCustomParam("configfields");
        assertEquals("order.amount", fields.get(0).get("confignumber"));
        assertTrue(fields.get(1).isEmpty());
        Map<String, Object> ctx = ((List<Map<String, Object>>) p.getCustomParam("context")).get(0);
        assertEquals("RefbillField", ctx.get("_Type_"));
        assertEquals(obj.getPkValue(), ctx.get("Id"));
    }
}
