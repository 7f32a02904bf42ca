/*
 * Tests the event bill form through the form host: number rules and the duplicate confirmation on
 * save, how choosing an integration object fills and clears operation fields, and which fields are
 * required per event type and biz_type. It also covers the property and value dialogs, the script
 * panel and the F7 filters. Events are opened new with an eventtype custom parameter or from
 * stored records.
 */
package kd.isc.kem.form.plugin.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

public class KemEventBasePluginTest extends KemTestSupport {

    /**
     * A new bill: no pk is set, and eventtype arrives only as a custom parameter.
     */
    private static FormView newEvent(String type) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("kem_event");
        p.setCustomParam("eventtype", type);
        return FormHost.open(p);
    }

    private static int stored(String number) {
        return Store.query("kem_event", new QFilter("number", "=", number).toArray()).size();
    }

    /**
     * True only if the save added no tip and exactly one stored event now has this number; the tip
     * count is taken before the click so older tips do not count.
     */
    private static boolean saves(FormView v, String number) {
        FormHost.setValue(v, "number", number);
        int tips = v.getNotes("tip").size();
        FormHost.itemClick(v, "bar_save");
        return v.getNotes("tip").size() == tips && stored(number) == 1;
    }

    /**
     * The '!' in each label keeps caption distinct from value, so items() shows the combo was
     * filled from these rows in row order.
     */
    private static DynamicObject bizObject(DynamicObject ds) {
        DynamicObject o = new DynamicObject("isc_metadata_schema");
        o.set("full_name", "sale_order");
        o.set("name", "Order");
        o.set("group", ds);
        for (String op : new String[]{"save", "audit"}) {
            DynamicObject row = o.getDynamicObjectCollection("event_entryentity").addNew();
            row.set("event_number", op);
            row.set("event_label", op + "!");
        }
        return Store.save(o);
    }

    private static String items(FormView v) {
        return ((ComboEdit) v.getControl("isc_operation")).getComboItems().stream()
            .map(i -> i.getValue() + ":" + i.getCaption()).collect(Collectors.joining(","));
    }

    private static boolean must(FormView v, String key) {
        return ((FieldEdit) v.getControl(key)).isMustInput();
    }

    /**
     * A short number is refused with a tip; a valid but existing number raises the save
     * confirmation and stores nothing until the answer is yes, which then stores a second record.
     */
    @Test
    void saveChecksNumberAndConfirmsDuplicate() {
        save("kem_event", "number", "order_sync1");
        FormView v = newEvent("1");
        assertFalse(saves(v, "ab"));
        assertEquals("编码不符合编码要求（3~40位字符，大小写及数字、下划线组合）。", v.getNotes("tip").get(0));
        FormHost.setValue(v, "number", "order_sync1");
        FormHost.itemClick(v, "bar_save");
        assertEquals(Arrays.asList("save"), v.getNotes("confirmId"));
        assertEquals(1, stored("order_sync1"));
        FormHost.answerConfirm(v, "save", true);
        assertEquals(2, stored("order_sync1"));
    }

    @Test
    void numberRule() {
        // Eight copies of the five-character Ab_12 make exactly 40 characters, the upper bound.
        String forty = String.join("", java.util.Collections.nCopies(8, "Ab_12"));
        // Too short, a hyphen, a space, non-ASCII letters and 41 characters each fail; each case
        // gets a fresh form.
        for (String bad : new String[]{"ab", "a-bc", "ab c", "事件abc", forty + "x"}) {
            assertFalse(saves(newEvent("1"), bad), bad);
        }
        // Three characters, mixed case with underscore, digits only, and exactly 40 all pass.
        for (String good : new String[]{"abc", "A_1", "123", forty}) {
            assertTrue(saves(newEvent("1"), good), good);
        }
        // only new records are checked
        FormView old = openBill("kem_event", save("kem_event", "number", "xy", "eventtype", "1").getPkValue());
        FormHost.itemClick(old, "bar_save");
        assertTrue(old.getNotes("tip").isEmpty());
    }

    @Test
    void integrationObjectGivesOperationsAndClearsRows() {
        DynamicObject ds = save("isc_data_source", "number", "ds1");
        DynamicObject obj = bizObject(ds);
        FormView v = newEvent("5");
        // A data row and a stale operation are set first so the clearing on choosing an object can
        // be seen.
        v.getModel().createNewEntryRow("data_entry");
        FormHost.setValue(v, "isc_operation", "old");
        FormHost.setValue(v, "isc_bizobject", obj.getPkValue());
        assertNull(v.getModel().getValue("isc_operation"));
        assertNull(v.getModel().getValue("operation"));
        assertTrue(v.getModel().getEntryEntity("data_entry").isEmpty());
        // Combo items come from the object's event_entryentity rows.
        assertEquals("save:save!,audit:audit!", items(v));
        FormHost.setValue(v, "isc_operation", "audit");
        // Choosing an operation copies it into operation.
        assertEquals("audit", v.getModel().getValue("operation"));
        // a stored event finds its integration object again by full name, name and data source
        FormView old = openBill("kem_event", save("kem_event", "number", "e1", "eventtype", "5", "biz_type", "1",
            "bizobjectnumber", "sale_order", "bizobjectname", "Order", "datasourceid", ds, "operation", "audit").getPkValue());
        // Opening the stored event restores the object, the selected operation and the combo
        // items.
        assertEquals(obj.getPkValue(), ((DynamicObject) old.getModel().getValue("isc_bizobject")).getPkValue());
        assertEquals("audit", old.getModel().getValue("isc_operation"));
        assertEquals("save:save!,audit:audit!", items(old));
    }

    @Test
    void requiredFieldsByType() {
        FormView v = newEvent("5");
        // A new type 5 event requires the object fields, but not operation.
        assertTrue(must(v, "bizobjectnumber") && must(v, "isc_bizobject") && must(v, "isc_operation"));
        assertFalse(must(v, "operation"));
        // saved from the toolbar with the integration object empty: not stored, the refusal names it
        FormHost.setValue(v, "number", "evt5");
        FormHost.itemClick(v, "bar_save");
        assertEquals(0, stored("evt5"));
        // The toolbar refusal is reported as a note keyed operation whose text names the missing
        // isc_bizobject.
        assertTrue(v.getNotes("operation").get(0).contains("isc_bizobject"), v.getNotes("operation").toString());
        FormHost.setValue(v, "isc_bizobject", bizObject(save("isc_data_source", "number", "ds1")).getPkValue());
        FormHost.setValue(v, "isc_operation", "audit");
        FormHost.setValue(v, "bizobjectnumber", "sale_order");
        FormHost.setValue(v, "bizobjectname", "Order");
        FormHost.itemClick(v, "bar_save");
        assertEquals(1, stored("evt5"));
        // With biz_type 2 the required set flips: operation and bizobjectname are required and the
        // object picker is not, and the save operation's message reflects that.
        FormView free = openBill("kem_event", save("kem_event", "number", "e2", "eventtype", "5", "biz_type", "2").getPkValue());
        assertTrue(must(free, "operation") && must(free, "bizobjectname"));
        assertFalse(must(free, "isc_bizobject"));
        OperationResult refused = free.invokeOperation("save");
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("operation") && !refused.getMessage().contains("isc_bizobject"), refused.getMessage());
        // The three free-text fields get the same value only to satisfy the checks; operation is
        // then stored as entered.
        for (String f : new String[]{"bizobjectnumber", "bizobjectname", "operation"}) {
            FormHost.setValue(free, f, "audit");
        }
        assertTrue(free.invokeOperation("save").isSuccess());
        assertEquals("audit", Store.query("kem_event", new QFilter("number", "=", "e2").toArray()).get(0).getString("operation"));
        // A type 1 event requires neither field.
        FormView sdk = newEvent("1");
        assertFalse(must(sdk, "bizobjectnumber") || must(sdk, "operation"));
    }

    @Test
    void getPropertiesOpensFieldPickingAndValuesComeBack() {
        DynamicObject obj = bizObject(save("isc_data_source", "number", "ds1"));
        FormView v = newEvent("5");
        // Without a chosen object the property picker refuses with one tip and opens nothing.
        v.invokeOperation("getprop");
        assertEquals(Arrays.asList("请先选择源集成对象。"), v.getNotes("tip"));
        assertTrue(v.getShownForms().isEmpty());
        FormHost.setValue(v, "isc_bizobject", obj.getPkValue());
        v.invokeOperation("getprop");
        FormShowParameter p = v.getShownForms().get(0);
        assertEquals("kem_isc_field_slected", p.getFormId());
        assertEquals(obj.getPkValue(), p.getCustomParam("id"));
        // The picker gets the object's primary key as id and reader_field as $type.
        assertEquals("reader_field", p.getCustomParam("$type"));
        FormHost.closeChild(v.getChild("kem_isc_field_slected"), "[]");
        // a click on a body value cell opens the value dialog, whose value is written back to that row
        for (int i = 0; i < 3; i++) {
            v.getModel().createNewEntryRow("web_req_body");
        }
        // A click on the name column opens nothing: the shown form count stays at 1.
        FormHost.cellClick(v, "web_req_body", 2, "req_b_param_name");
        assertEquals(1, v.getShownForms().size());
        FormHost.cellClick(v, "web_req_body", 2, "req_b_param_value");
        assertEquals("kem_params_value", v.getShownForms().get(1).getFormId());
        FormHost.closeChild(v.getChild("kem_params_value"), "${amount}");
        assertEquals("${amount}", v.getModel().getValue("req_b_param_value", 2));
        // Closing the dialog with null leaves row 0 null, and row 1, never clicked, stays empty
        // too.
        FormHost.cellClick(v, "web_req_body", 0, "req_b_param_value");
        FormHost.closeChild(v.getChild("kem_params_value"), null);
        assertNull(v.getModel().getValue("req_b_param_value", 0));
        assertNull(v.getModel().getValue("req_b_param_value", 1));
    }

    @Test
    void scriptPanelToggleAndF7Filters() {
        FormView v = newEvent("5");
        // The open and close buttons swap visibility and show or hide the api_script panel
        // together.
        FormHost.click(v, "open");
        assertTrue(v.getVisible("close") && v.getVisible("api_script"));
        assertFalse(v.getVisible("open"));
        FormHost.click(v, "close");
        assertFalse(v.getVisible("close") || v.getVisible("api_script"));
        assertTrue(v.getVisible("open"));

        DynamicObject ds = save("isc_data_source", "number", "ds1");
        // With no group chosen the group F7 carries no filter.
        assertTrue(FormHost.beforeF7Select(v, "group").getCustomQFilters().isEmpty());
        FormHost.setValue(v, "group", save("kem_eventgroup", "number", "g", "datasourceid", ds).getPkValue());
        BeforeF7SelectEvent g = FormHost.beforeF7Select(v, "group");
        // After a group with data source ds is chosen, the group F7 is filtered by that data
        // source, both as custom filter and as the picker list's tree filter.
        assertEquals("datasourceid.id = " + ds.getPkValue(), g.getCustomQFilters().get(0).toString());
        assertEquals(g.getCustomQFilters(), ((ListShowParameter) g.getFormShowParameter()).getTreeFilterParameter().getQFilters());
        FormHost.setValue(v, "datasourceid", ds.getPkValue());
        // The object picker opens the common bos_listf7 list, filtered to objects whose group is
        // the chosen data source.
        ListShowParameter o = (ListShowParameter) FormHost.beforeF7Select(v, "isc_bizobject").getFormShowParameter();
        assertEquals("bos_listf7", o.getFormId());
        assertEquals("group.id = " + ds.getPkValue(), o.getListFilterParameter().getQFilters().get(0).toString());
    }
}
