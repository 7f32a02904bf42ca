/*
 * Tests the static helpers of KemParamsBuildUtil on forms opened through KemTestSupport. They
 * cover how a parameter value is sorted into a type and editor text on kem_params_value, and how a
 * target's JSON is written into a target_entry row of kem_subscribe. They also cover JSON and map
 * text conversions.
 */
package kd.isc.kem.form.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.CodeEdit;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

public class KemParamsBuildUtilTest extends KemTestSupport {

    /**
     * Runs buildParamValue on a fresh kem_params_value form and returns paramtype, the script
     * editor text and the constant editor text.
     */
    private static Object[] paramValue(String value) {
        FormView v = open("kem_params_value");
        KemParamsBuildUtil.buildParamValue(value, v);
        return new Object[]{v.getModel().getValue("paramtype"), ((CodeEdit) v.getControl("codeedit_script")).getText(),
            ((CodeEdit) v.getControl("codeedit_com")).getText()};
    }

    @Test
    void paramValueKinds() {
        // <%a+b%> is type 3 with a+b in the script editor, and #{user.id} is type 2. Both "abc"
        // and plain are type 1 with bare text in codeedit_com, so surrounding quotes are stripped.
        assertArrayEquals(new Object[]{3, "a+b", null}, paramValue("<%a+b%>"));
        assertEquals(2, paramValue("#{user.id}")[0]);
        assertArrayEquals(new Object[]{1, null, "abc"}, paramValue("\"abc\""));
        assertArrayEquals(new Object[]{1, null, "plain"}, paramValue("plain"));
    }

    @Test
    void targetRowsOfTheSubscriptionForm() {
        DynamicObject ds = save("isc_data_source", "number", "ds1");
        DynamicObject hookType = save("kem_actiontype", "number", "WebHook");
        FormView sub = open("kem_subscribe");
        int api = sub.getModel().createNewEntryRow("target_entry");
        JSONObject data = new JSONObject();
        data.put("actiondatasourceid", ds.getPkValue());
        data.put("actionid", 55L);
        data.put("actionnumber", "api1");
        data.put("actionname", "Order API");
        data.put("actionconfig_tag", JSONObject.parseObject("{\"url_path\":\"/o\"}"));
        data.put("action_basetype", "isc_apic_webapi");
        // The data source pk is expected to become a reference (read back as ds1), the Long
        // actionid 55 to be stored as the text 55, and the config object to be stored as JSON
        // text.
        KemParamsBuildUtil.setTargetRow(api, sub, data);
        DynamicObject row = sub.getModel().getEntryEntity("target_entry").get(api);
        assertEquals("ds1", row.getDynamicObject("actiondatasourceid").getString("number"));
        assertEquals("55", row.get("actionid"));
        assertEquals("Order API", row.get("actionname"));
        assertEquals("/o", JSONObject.parseObject(row.getString("actionconfig_tag")).get("url_path"));
        assertEquals("isc_apic_webapi", row.get("action_basetype"));

        int hook = sub.getModel().createNewEntryRow("target_entry");
        sub.getModel().setValue("actiontype", hookType.getPkValue(), hook);
        FormView target = open("kem_target_webhook_model");
        target.getModel().setValue("webhookurl", "http://h/x");
        target.getModel().setValue("webhookname", "hook");
        // A negative row index or a null target view gives null. Otherwise the webhook config is
        // returned and written to the row, with the URL as actionname and targetType WebHook, the
        // number of the row's action type.
        assertNull(KemParamsBuildUtil.setWebHookTargetData(-1, target, sub));
        assertNull(KemParamsBuildUtil.setWebHookTargetData(hook, null, sub));
        JSONObject cfg = KemParamsBuildUtil.setWebHookTargetData(hook, target, sub);
        assertEquals("WebHook", cfg.get("targetType"));
        assertEquals("http://h/x", cfg.get("webhookurl"));
        row = sub.getModel().getEntryEntity("target_entry").get(hook);
        assertEquals("http://h/x", row.get("actionname"));
        assertEquals(cfg, JSONObject.parseObject(row.getString("actionconfig_tag")));
    }

    @Test
    void textConversions() {
        assertEquals(1, KemParamsBuildUtil.jsonToMap("{\"a\":1,\"b\":{\"c\":2}}").get("a"));
        // Entries split on commas and =, keys and values are trimmed, and the text's key order is
        // kept.
        Map<String, String> m = KemParamsBuildUtil.mapStringToMap("{a=1, b = x}");
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(m.keySet()));
        assertEquals(Arrays.asList("1", "x"), new ArrayList<>(m.values()));
        // Removing \r lets the expected pretty-printed text match whichever line separator the
        // printer uses.
        assertEquals("{\n  \"a\" : [ 1, 2 ]\n}", KemParamsBuildUtil.toJSONString("{\"a\":[1,2]}").replace("\r", ""));
        // Only data.originalData is printed; subId, targetId and other are dropped.
        assertEquals("{\n  \"k\" : \"v\"\n}", KemParamsBuildUtil.toInputJSONString(
                "{\"subId\":1,\"targetId\":2,\"data\":{\"originalData\":{\"k\":\"v\"},\"other\":3}}").replace("\r", ""));
    }
}
