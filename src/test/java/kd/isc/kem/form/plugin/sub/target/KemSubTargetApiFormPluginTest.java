/*
 * Tests the WebAPI target form kem_target_api_model in two places: inside the kem_target_table
 * edit dialog, and opened directly from kem_subscribe. Each test saves an API record and data
 * sources through Store and opens the form via FormHost, usually with a stored target built from
 * CONFIG. It then reads entry rows, grid row colours, notes and the dialogs shown. In the edit
 * dialog, stored values are expected to be merged into the API's own parameter tree, and OK
 * returns the edited target. Opened from the subscription, the stored rows are expected to show as
 * saved and locked.
 */
package kd.isc.kem.form.plugin.sub.target;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.data.Store;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

public class KemSubTargetApiFormPluginTest extends KemTestSupport {
    private static final String FORM = "kem_target_api_model";
    /**
     * Stored target config: body rows link through Id and parentId, so amount (9002) sits under
     * order (9001) while memo (9004) sits at the root. The token header value is the text "T"
     * including its quotes, and script and assertion feed the script fields.
     */
    private static final String CONFIG = "{\"queryString\":[{\"paramName\":\"page\",\"paramValue\":\"<%p%>\"}],"
            + "\"header\":[{\"paramName\":\"token\",\"paramValue\":\"\\\"T\\\"\"}],"
            + "\"body\":[{\"Id\":9001,\"parentId\":0,\"paramName\":\"order\",\"paramValue\":null},"
            + "{\"Id\":9002,\"parentId\":9001,\"paramName\":\"amount\",\"paramValue\":\"#{amt}\"},"
            + "{\"Id\":9004,\"parentId\":0,\"paramName\":\"memo\",\"paramValue\":\"top\"}],"
            + "\"script\":\"return 1\",\"script_remark\":\"r\",\"assertion\":\"ok\",\"assertion_remark\":\"a\"}";

    /**
     * Adds one row to the named entry for each values array, setting the i-th comma-separated
     * field to v[i]. An array shorter than the field list throws ArrayIndexOutOfBoundsException,
     * and extra elements are ignored. It is package visible so the service-flow test builds flow
     * inputs with it too.
     */
    static void rows(DynamicObject o, String entry, String fields, Object[]... values) {
        DynamicObjectCollection rows = o.getDynamicObjectCollection(entry);
        String[] names = fields.split(",");
        for (Object[] v : values) {
            DynamicObject r = rows.addNew();
            for (int i = 0; i < names.length; i++) {
                r.set(names[i], v[i]);
            }
        }
    }

    /**
     * Saves a WebAPI whose body tree is order (101) with amount and memo under it, source (104)
     * holding the value kem with sub under it, and extra (106) with x. The header ct also carries
     * a value. The first test expects ct, source and sub to be absent from the form, which leaves
     * the five body rows order, amount, memo, extra, x.
     */
    private static DynamicObject api() {
        DynamicObject api = new DynamicObject("isc_apic_webapi");
        api.set("url_path", "/orders");
        rows(api, "web_url_params", "url_param_name,url_param_value", new Object[]{"page", null}, new Object[]{"fixed", "1"});
        rows(api, "web_req_header", "req_h_param_name,req_h_param_value", new Object[]{"token", null}, new Object[]{"ct", "json"});
        rows(api, "web_req_body", "id,pid,req_b_param_name,req_b_param_value,req_b_param_type",
                new Object[]{101L, 0L, "order", null, "object"}, new Object[]{102L, 101L, "amount", null, "number"},
                new Object[]{103L, 101L, "memo", null, "string"}, new Object[]{104L, 0L, "source", "kem", "string"},
                new Object[]{105L, 104L, "sub", null, "string"}, new Object[]{106L, 0L, "extra", null, "object"},
                new Object[]{107L, 106L, "x", null, "string"});
        return Store.save(api);
    }

    private static DynamicObject source(String number, String type, String protocol) {
        DynamicObject link = save("isc_database_link", "database_type", type, "http_protocal", protocol, "server_ip", "h" + number, "server_port", 0);
        return save("isc_data_source", "number", number, "dblink", link.getPkValue());
    }

    /** The target table (subscription's edit dialog) hosting the API form with the stored target. */
    private static FormView table(Map<String, Object> params) {
        // Opens the edit dialog with the caller's params, then sets the fixed formid, typeId and
        // typeNumber; because they are set afterwards, they win over any same keys in the map. The
        // tests expect the targetType returned on OK to equal the typeNumber, and they reach the
        // API form through getChild(FORM).
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kem_target_table");
        p.setCustomParams(params);
        p.setCustomParam("formid", FORM);
        p.setCustomParam("typeId", 7L);
        p.setCustomParam("typeNumber", "WebAPI");
        return FormHost.open(p);
    }

    /**
     * Params for an existing target: the API and data source by primary key, and CONFIG as
     * actionconfig_tag.
     */
    private static Map<String, Object> stored(DynamicObject api, DynamicObject ds) {
        Map<String, Object> m = new HashMap<>();
        m.put("actionid", api.getPkValue());
        m.put("actiondatasourceid", ds.getPkValue());
        m.put("actionconfig_tag", CONFIG);
        return m;
    }

    private static List<Object> col(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.get(field)).collect(Collectors.toList());
    }

    /**
     * Reads one field of a zero-based entry row straight from the view's model.
     */
    private static Object cell(FormView v, String entry, int row, String field) {
        return v.getModel().getEntryEntity(entry).get(row).get(field);
    }

    /**
     * Stored values are expected to match API rows by their place in the tree, not by name alone.
     * Stored memo sits at the root with top, but the API's memo sits under order, so it gets ""
     * and is highlighted along with extra and x (rows 2 to 4). Order and amount match and stay
     * plain.
     */
    @Test
    @SuppressWarnings("unchecked")
    void editMergesStoredValuesIntoTheApiTreeAndReturnsIt() {
        DynamicObject api = api();
        DynamicObject ds = source("ds1", "WebAPI", "https");
        FormView table = table(stored(api, ds));
        FormView v = table.getChild(FORM);
        DynamicObjectCollection body = v.getModel().getEntryEntity("web_req_body");
        // source, which has a value in the API, and sub under it are expected to be left out.
        assertEquals(Arrays.asList("order", "amount", "memo", "extra", "x"), col(body, "req_b_param_name"));
        // A stored null (order) and a row with no stored match both show as an empty string.
        assertEquals(Arrays.asList("", "#{amt}", "", "", ""), col(body, "req_b_param_value"));
        // Parent links are checked by comparing row ids: amount and memo hang under order, and x
        // under extra.
        assertEquals(0L, body.get(0).getLong("pid"));
        assertEquals(body.get(0).getLong("id"), body.get(1).getLong("pid"));
        assertEquals(body.get(0).getLong("id"), body.get(2).getLong("pid"));
        assertEquals(body.get(3).getLong("id"), body.get(4).getLong("pid"));
        EntryGrid grid = v.getControl("web_req_body");
        assertEquals(new HashSet<>(Arrays.asList(2, 3, 4)), grid.getRowBackcolors().keySet());
        // ct has a value in the API, so only token is expected to remain.
        assertEquals(1, v.getModel().getEntryEntity("web_req_header").size());
        // The stored header value keeps its quotes.
        assertEquals("\"T\"", cell(v, "web_req_header", 0, "req_h_param_value"));
        assertEquals("<%p%>", cell(v, "web_url_params", 0, "url_param_value"));
        // page matches the stored queryString row, so no URL row is highlighted.
        assertTrue(((EntryGrid) v.getControl("web_url_params")).getRowBackcolors().isEmpty());
        // The stored script text is expected in script_t_tag.
        assertEquals("return 1", v.getModel().getValue("script_t_tag"));

        // OK on the dialog is expected to close it and return a JSONObject holding the data source
        // and the edited config.
        FormHost.click(table, "btnok");
        JSONObject data = (JSONObject) table.getReturnData();
        assertTrue(table.isClosed());
        assertEquals(ds.getPkValue(), data.get("actiondatasourceid"));
        JSONObject cfg = data.getJSONObject("actionconfig_tag");
        assertEquals("WebAPI", cfg.get("targetType"));
        List<Map<?, ?>> sent = (List<Map<?, ?>>) cfg.get("body");
        // The returned body keeps the tree by pointing each child's parentId at its parent's Id.
        assertEquals(sent.get(0).get("Id"), sent.get(1).get("parentId"));
        assertEquals("#{amt}", sent.get(1).get("paramValue"));

        // another API clears the stored values: every row is new
        FormView v2 = table(stored(api, ds)).getChild(FORM);
        // api() saves a new record with a new primary key, so even an identical structure counts
        // as another API: all five rows are marked, values are empty and the script is cleared.
        FormHost.setValue(v2, "targetapi", api().getPkValue());
        assertEquals(5, ((EntryGrid) v2.getControl("web_req_body")).getRowBackcolors().size());
        assertEquals("", cell(v2, "web_req_body", 1, "req_b_param_value"));
        assertNull(v2.getModel().getValue("script_t_tag"));
        // an API with fewer body rows: only its own rows stay highlighted
        DynamicObject small = new DynamicObject("isc_apic_webapi");
        rows(small, "web_req_body", "id,pid,req_b_param_name,req_b_param_type",
                new Object[]{201L, 0L, "order", "object"}, new Object[]{202L, 201L, "amount", "number"}, new Object[]{203L, 0L, "memo", "string"});
        // Stored values are already gone after the first switch. memo now sits at the root like
        // the stored memo top, yet it is still marked, and the marks the five-row API had on rows
        // 3 and 4 are not kept.
        FormHost.setValue(v2, "targetapi", Store.save(small).getPkValue());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), ((EntryGrid) v2.getControl("web_req_body")).getRowBackcolors().keySet());
    }

    /**
     * Opened from kem_subscribe, the form is expected to show CONFIG's three body rows with their
     * stored ids and parents (amount under 9001) instead of the API tree. The input panel is
     * disabled and the script button hidden.
     */
    @Test
    void viewModeShowsTheStoredConfigReadOnly() {
        DynamicObject api = api();
        DynamicObject ds = source("ds1", "WebAPI", "https");
        FormView sub = open("kem_subscribe");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM);
        p.setCustomParams(stored(api, ds));
        sub.showForm(p);
        FormView v = sub.getChild(FORM);
        DynamicObjectCollection body = v.getModel().getEntryEntity("web_req_body");
        assertEquals(3, body.size());
        assertEquals(9001L, body.get(1).getLong("pid"));
        assertEquals("#{amt}", body.get(1).get("req_b_param_value"));
        assertEquals("<%p%>", cell(v, "web_url_params", 0, "url_param_value"));
        assertEquals("\"T\"", cell(v, "web_req_header", 0, "req_h_param_value"));
        assertEquals(Boolean.FALSE, v.getEnabled("flexpanelap7"));
        assertEquals(Boolean.FALSE, v.getVisible("btn_script_p"));
    }

    @Test
    void dataSourcePrefixAndF7() {
        DynamicObject web = source("w", "WebAPI", "https");
        DynamicObject db = source("d", "mysql", null);
        FormView t = table(new HashMap<>());
        FormView v = t.getChild(FORM);
        FormHost.setValue(v, "target_datasource", web.getPkValue());
        assertEquals("https://hw:443", v.getModel().getValue("url_prefix"));
        assertTrue(v.getNotes("tip").isEmpty());
        FormHost.setValue(v, "target_datasource", db.getPkValue());
        assertEquals("只允许选择连接类型为WebApi类的数据源", v.getNotes("tip").get(0));
        FormHost.setValue(v, "target_datasource", null);
        assertNull(v.getModel().getValue("url_prefix"));
        // OK with an API but no data source is refused by the form's check
        FormHost.setValue(v, "targetapi", api().getPkValue());
        // With targetapi set but target_datasource empty, OK is expected to be refused with a
        // required-field note on the table. The table stays open and returns no data.
        FormHost.click(t, "btnok");
        assertEquals("请填写必录项：target_datasource", t.getNotes("operation").get(0));
        assertFalse(t.isClosed());
        assertNull(t.getReturnData());

        // The list filter from the F7 event, applied by Store.query to every saved
        // isc_data_source, must keep only the WebAPI source w out of w and d.
        ListShowParameter f7 = (ListShowParameter) FormHost.beforeF7Select(v, "target_datasource").getFormShowParameter();
        List<DynamicObject> offered = Store.query("isc_data_source", new QFilter[]{f7.getListFilterParameter().getFilter()});
        assertEquals(1, offered.size());
        assertEquals("w", offered.get(0).getString("number"));
    }

    /**
     * The value dialog is expected to get the cell's current text as paravalue and type 0, and its
     * close value is written back into the same cell.
     */
    @Test
    void valueAndScriptDialogsWriteBack() {
        FormView v = table(stored(api(), source("ds1", "WebAPI", "http"))).getChild(FORM);
        FormHost.cellClick(v, "web_req_body", 1, "req_b_param_value");
        // getShownForms keeps every dialog opened from this view in order, hence the indexes 0, 1
        // and 2 below.
        FormShowParameter dlg = v.getShownForms().get(0);
        assertEquals("kem_params_value", dlg.getFormId());
        assertEquals("#{amt}", dlg.getCustomParam("paravalue"));
        assertEquals(0, dlg.getCustomParam("type"));
        FormHost.closeChild(v.getChild("kem_params_value"), "<%a+b%>");
        assertEquals("<%a+b%>", cell(v, "web_req_body", 1, "req_b_param_value"));
        // a value stored as null opens the dialog with no value
        FormHost.cellClick(v, "web_req_body", 0, "req_b_param_value");
        // The order cell shows "" in the grid, yet the dialog is expected to get null.
        assertNull(v.getShownForms().get(1).getCustomParam("paravalue"));
        FormHost.closeChild(v.getChild("kem_params_value"), null);

        // btn_script_d is expected to open kem_script_tan with CONFIG's assertion text ok; the
        // returned remark and script_tag land in success_d and success_d_tag.
        FormHost.click(v, "btn_script_d");
        assertEquals("ok", v.getShownForms().get(2).getCustomParam("script"));
        Map<String, Object> back = new HashMap<>();
        back.put("remark", "r2");
        back.put("script_tag", "s2");
        FormHost.closeChild(v.getChild("kem_script_tan"), back);
        assertEquals("s2", v.getModel().getValue("success_d_tag"));
        assertEquals("r2", v.getModel().getValue("success_d"));

        // a new target: a URL parameter with no value opens the dialog with no value
        FormView n = table(new HashMap<>()).getChild(FORM);
        FormHost.setValue(n, "targetapi", api().getPkValue());
        FormHost.cellClick(n, "web_url_params", 0, "url_param_value");
        assertEquals("kem_params_value", n.getShownForms().get(0).getFormId());
        assertNull(n.getShownForms().get(0).getCustomParam("paravalue"));
    }
}
