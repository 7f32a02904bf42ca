/*
 * Checks that a stored webhook opened from kem_subscribe fills webhookname, webhookurl (from the
 * url key) and request_script (from request_script_remark). The panel and name field are locked,
 * but btn_script stays enabled and opens kem_script_tan_detail with the remark and script.
 */
package kd.isc.kem.form.plugin.sub.target;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

public class KemSubTargetWebHookFormPluginTest extends KemTestSupport {

    @Test
    void storedConfigShownReadOnlyAndScriptDetailOpens() {
        FormView sub = open("kem_subscribe");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("kem_target_webhook_model");
        p.setCustomParam("actionconfig_tag", "{\"webhookname\":\"hook\",\"url\":\"http://h/x\",\"signtype\":\"1\","
                + "\"request_script_remark\":\"sign it\",\"request_script\":\"return sign(data)\"}");
        sub.showForm(p);
        FormView v = sub.getChild("kem_target_webhook_model");
        assertEquals("hook", v.getModel().getValue("webhookname"));
        assertEquals("http://h/x", v.getModel().getValue("webhookurl"));
        assertEquals("sign it", v.getModel().getValue("request_script"));
        assertEquals(Boolean.FALSE, v.getEnabled("flexpanelap"));
        assertEquals(Boolean.FALSE, v.getEnabled("webhookname"));
        assertEquals(Boolean.TRUE, v.getEnabled("btn_script"));

        FormHost.click(v, "btn_script");
        FormShowParameter detail = v.getShownForms().get(0);
        assertEquals("kem_script_tan_detail", detail.getFormId());
        assertEquals("sign it", detail.getCustomParam("remark"));
        assertEquals("return sign(data)", detail.getCustomParam("script"));
    }
}
