/*
 * Tests the target table form. It opens the target config form named by its formid param inside
 * itself. When OK is clicked, or when that child closes, it returns a JSONObject with typeId,
 * actionname and an actionconfig_tag object that carries targetType. The msg and webhook targets
 * return on OK. The script target returns only through its child's close.
 */
package kd.isc.kem.form.plugin.sub;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

public class KemSubTargetTablePluginTest extends KemTestSupport {

    private static FormView table(String formid, String openType) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kem_target_table");
        p.setCustomParam("formid", formid);
        p.setCustomParam("typeId", 3L);
        // Any formid containing "msg" is sent as a msg type and every other one as a script type.
        p.setCustomParam("typeNumber", formid.contains("msg") ? "msg" : "script");
        p.setCustomParam("openType", openType);
        return FormHost.open(p);
    }

    @Test
    void messageTargetNeedsReceiversThenReturnsItsData() {
        DynamicObject user = save("bos_user", "name", "u1");
        save("wf_msg_channel", "number", "email", "name", "Mail", "enable", true);
        FormView t = table("kem_target_msg_model", null);
        FormView msg = t.getChild("kem_target_msg_model");
        // The config form is shown inside the table form, not in a separate window.
        assertEquals(ShowType.InContainer, t.getShownForms().get(0).getOpenStyle().getShowType());
        msg.getModel().setValue("msg_channel", "email");
        msg.getModel().setValue("msg_title", "hello");
        FormHost.click(t, "btnok");
        assertEquals("请至少维护一个消息接收人。", t.getNotes("tip").get(0));
        // OK with no receiver tips and leaves the form open.
        assertFalse(t.isClosed());

        msg.getModel().getEntryEntity("msg_user").addNew().set("fbasedataid", user);
        FormHost.click(t, "btnok");
        assertTrue(t.isClosed());
        JSONObject data = (JSONObject) t.getReturnData();
        assertEquals(3L, data.get("typeId"));
        // actionname is the chosen channel's name, found by its number "email".
        assertEquals("Mail", data.get("actionname"));
        JSONObject cfg = data.getJSONObject("actionconfig_tag");
        assertEquals("msg", cfg.get("targetType"));
        assertEquals("hello", cfg.get("msg_title"));
        // Receivers come back as a list of user primary keys.
        assertEquals(Collections.singletonList(user.getPkValue()), cfg.get("msg_user"));
    }

    @Test
    void webhookTargetReturnsItsConfig() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kem_target_table");
        p.setCustomParam("formid", "kem_target_webhook_model");
        p.setCustomParam("typeNumber", "webhook");
        // A passed config prefills the webhook form, so OK works with no edits.
        p.setCustomParam("actionconfig_tag", "{\"webhookname\":\"hook\",\"url\":\"http://h/x\",\"request_script\":\"sign(data)\"}");
        FormView t = FormHost.open(p);
        FormHost.click(t, "btnok");
        assertTrue(t.isClosed());
        JSONObject data = (JSONObject) t.getReturnData();
        // For a webhook the url doubles as the actionname.
        assertEquals("http://h/x", data.get("actionname"));
        JSONObject cfg = data.getJSONObject("actionconfig_tag");
        assertEquals("webhook", cfg.get("targetType"));
        assertEquals("hook", cfg.get("webhookname"));
        assertEquals("http://h/x", cfg.get("url"));
        assertEquals("sign(data)", cfg.get("request_script"));
    }

    @Test
    void scriptTargetReturnsThroughItsClose() {
        FormView t = table("kem_target_script_model", "open");
        // openType "open" hides the panel and the OK button, so the only way back is the child's
        // close.
        assertEquals(Boolean.FALSE, t.getVisible("operatepanel"));
        assertEquals(Boolean.FALSE, t.getVisible("btnok"));
        Map<String, Object> back = new HashMap<>();
        back.put("remark", "notify");
        back.put("script_tag", "log(data)");
        FormHost.closeChild(t.getChild("kem_target_script_model"), back);
        assertTrue(t.isClosed());
        JSONObject cfg = ((JSONObject) t.getReturnData()).getJSONObject("actionconfig_tag");
        // The child's script_tag key comes back as script.
        assertEquals("log(data)", cfg.get("script"));
        assertEquals("notify", cfg.get("remark"));
        assertEquals("script", cfg.get("targetType"));

        FormView t2 = table("kem_target_script_model", null);
        FormHost.closeChild(t2.getChild("kem_target_script_model"), null);
        assertTrue(t2.isClosed());
        // A child closed with no data closes the table and returns null.
        assertNull(t2.getReturnData());
    }
}
