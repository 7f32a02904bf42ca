/*
 * Tests the service-flow target form kem_target_sf_model, both inside the kem_target_table edit
 * dialog and opened directly from kem_subscribe. Flows are saved with an inputs tree (id, pid,
 * var_name) built by the API test's rows helper, and stored targets hold a paramEntry list linked
 * by Id and parentId. In the dialog, the flow's tree is expected to take stored values matched by
 * parent and name and return them on OK. Opened directly, the stored rows are expected as saved
 * and locked, and changing the flow rebuilds the rows and clears the script.
 */
package kd.isc.kem.form.plugin.sub.target;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

public class KemSubTargetSfFormPluginTest extends KemTestSupport {
    private static final String FORM = "kem_target_sf_model";

    private static DynamicObject flow(String name, Object[]... inputs) {
        DynamicObject f = new DynamicObject("isc_service_flow");
        f.set("name", name);
        KemSubTargetApiFormPluginTest.rows(f, "inputs", "id,pid,var_name", inputs);
        return Store.save(f);
    }

    private static DynamicObject orderFlow() {
        // bill (201) with amount (202) under it, and user (204) at the root.
        return flow("Flow A", new Object[]{201L, 0L, "bill"}, new Object[]{202L, 201L, "amount"}, new Object[]{204L, 0L, "user"});
    }

    /**
     * amount is stored twice, under bill with #{a} and at the root with wrong. gone has no input
     * in the flow. Together they show whether values match by parent as well as name, and whether
     * rows the flow lacks come back.
     */
    private static Map<String, Object> stored(DynamicObject flow) {
        Map<String, Object> m = new HashMap<>();
        m.put("actionconfig_tag", "{\"service_flow\":" + flow.getPkValue() + ",\"script\":\"s\",\"script_remark\":\"r\",\"paramEntry\":["
                + "{\"Id\":8001,\"parentId\":0,\"paramName\":\"bill\",\"paramValue\":null},"
                + "{\"Id\":8002,\"parentId\":8001,\"paramName\":\"amount\",\"paramValue\":\"#{a}\"},"
                + "{\"Id\":8003,\"parentId\":0,\"paramName\":\"amount\",\"paramValue\":\"wrong\"},"
                + "{\"Id\":8004,\"parentId\":0,\"paramName\":\"gone\",\"paramValue\":\"g\"}]}");
        return m;
    }

    /**
     * As in the API test, but with typeNumber sf and no typeId.
     */
    private static FormView table(Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kem_target_table");
        p.setCustomParams(params);
        p.setCustomParam("formid", FORM);
        p.setCustomParam("typeNumber", "sf");
        return FormHost.open(p);
    }

    /**
     * Indexes the param rows by var_name; a repeated name keeps the last row, so it is used only
     * where the flow's names are distinct.
     */
    private static Map<String, DynamicObject> byName(FormView v) {
        Map<String, DynamicObject> m = new HashMap<>();
        v.getModel().getEntryEntity("param_entry").forEach(r -> m.put(r.getString("var_name"), r));
        return m;
    }

    /**
     * Three rows come from the flow and gone is dropped. amount takes #{a} from the stored row
     * under bill, not wrong from the root one, and sits right after bill. The stored remark r
     * lands in script and the script text s in script_tag.
     */
    @Test
    void editBuildsTheFlowTreeWithStoredValuesAndReturnsIt() {
        DynamicObject flow = orderFlow();
        FormView table = table(stored(flow));
        FormView v = table.getChild(FORM);
        DynamicObjectCollection rows = v.getModel().getEntryEntity("param_entry");
        assertEquals(3, rows.size());
        Map<String, DynamicObject> m = byName(v);
        assertEquals("#{a}", m.get("amount").get("var_value"));
        assertEquals(m.get("bill").getLong("id"), m.get("amount").getLong("pid"));
        assertEquals(rows.indexOf(m.get("bill")) + 1, rows.indexOf(m.get("amount")));
        assertEquals("", m.get("user").get("var_value"));
        assertEquals("r", v.getModel().getValue("script"));
        assertEquals("s", v.getModel().getValue("script_tag"));

        // On OK, actionname is the flow's name and paramEntry follows the grid's row order, so the
        // amount entry is read at amount's row index.
        FormHost.click(table, "btnok");
        JSONObject data = (JSONObject) table.getReturnData();
        assertEquals("Flow A", data.get("actionname"));
        JSONObject cfg = data.getJSONObject("actionconfig_tag");
        assertEquals("sf", cfg.get("targetType"));
        assertEquals(flow.getPkValue(), cfg.get("service_flow"));
        List<?> params = (List<?>) cfg.get("paramEntry");
        assertEquals(3, params.size());
        Map<?, ?> amount = (Map<?, ?>) params.get(rows.indexOf(m.get("amount")));
        assertEquals("#{a}", amount.get("paramValue"));
        assertEquals(m.get("bill").getLong("id"), amount.get("parentId"));
    }

    /**
     * Opened from kem_subscribe, all four stored rows show with their stored ids and parents,
     * including gone and the root amount.
     */
    @Test
    void viewShowsStoredRowsReadOnly() {
        FormView sub = open("kem_subscribe");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setCustomParams(stored(orderFlow()));
        sub.showForm(p);
        FormView v = sub.getChild(FORM);
        DynamicObjectCollection rows = v.getModel().getEntryEntity("param_entry");
        assertEquals(4, rows.size());
        for (DynamicObject r : rows) {
            long id = r.getLong("id");
            // Only 8002 has a parent (8001); bill (8001) keeps its stored null value.
            assertEquals(id == 8002L ? 8001L : 0L, r.getLong("pid"));
            assertEquals(id == 8002L ? "#{a}" : id == 8003L ? "wrong" : id == 8004L ? "g" : null, r.get("var_value"));
        }
        assertEquals(Boolean.FALSE, v.getEnabled("fieldsetpanelap"));
        assertEquals(Boolean.FALSE, v.getVisible("btn_script"));
    }

    /**
     * Clicking the name cell opens nothing; only the value cell opens kem_params_value, seeded
     * with the cell text.
     */
    @Test
    void flowChangeClearsAndDialogsWriteBack() {
        FormView v = table(stored(orderFlow())).getChild(FORM);
        int amount = v.getModel().getEntryEntity("param_entry").indexOf(byName(v).get("amount"));
        FormHost.cellClick(v, "param_entry", amount, "var_name");
        assertTrue(v.getShownForms().isEmpty());
        FormHost.cellClick(v, "param_entry", amount, "var_value");
        FormShowParameter dlg = v.getShownForms().get(0);
        assertEquals("#{a}", dlg.getCustomParam("paravalue"));
        FormHost.closeChild(v.getChild("kem_params_value"), "<%x%>");
        assertEquals("<%x%>", v.getModel().getEntryEntity("param_entry").get(amount).get("var_value"));

        FormHost.click(v, "btn_script");
        Map<String, Object> back = new HashMap<>();
        back.put("remark", "r2");
        back.put("script_tag", "s2");
        FormHost.closeChild(v.getChild("kem_script_tan"), back);
        assertEquals("r2", v.getModel().getValue("script"));
        assertEquals("s2", v.getModel().getValue("script_tag"));

        // Switching to Flow B, whose only input is bill, leaves one row with an empty value and
        // clears script_tag. Clearing service_flow empties the entry.
        DynamicObject other = flow("Flow B", new Object[]{301L, 0L, "bill"});
        FormHost.setValue(v, "service_flow", other.getPkValue());
        DynamicObjectCollection rows = v.getModel().getEntryEntity("param_entry");
        assertEquals(1, rows.size());
        assertEquals("", rows.get(0).get("var_value"));
        assertNull(v.getModel().getValue("script_tag"));
        FormHost.setValue(v, "service_flow", null);
        assertTrue(v.getModel().getEntryEntity("param_entry").isEmpty());
    }
}
