/*
 * Shows a webhook subscription target mostly read-only. afterCreateNewData copies the webhook
 * name, URL, sign type, encryption type and request script from the JSON action config in the
 * custom params. afterBindData then locks those fields while keeping the script button usable, and
 * click opens the stored request script in a modal detail form.
 */
package kd.isc.kem.form.plugin.sub.target;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KemSubTargetWebHookFormPlugin extends AbstractFormPlugin {

    private static final String BTN_SCRIPT = "btn_script";
    private static final String KEY_REMARK = "remark";
    private static final String KEY_SCRIPT = "script";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 监听脚本按钮
        this.addClickListeners(BTN_SCRIPT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取传递的webhook数据
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> actionData = showParameter.getCustomParams();
        if (null != actionData && actionData.size() > 0) {
            // The request_script field takes the config's request_script_remark and
            // request_script_tag takes request_script; a null or empty config leaves the form
            // unfilled.
            Object config = actionData.get("actionconfig_tag");
            if (!ObjectUtils.isEmpty(config)) {
                JSONObject data = JSONObject.parseObject(config.toString());
                this.getModel().setValue("webhookname", data.get("webhookname"));
                this.getModel().setValue("webhookurl", data.get("url"));
                this.getModel().setValue("signtype", data.get("signtype"));
                this.getModel().setValue("encrypttype", data.get("encrypttype"));
                this.getModel().setValue("request_script", data.get("request_script_remark"));
                this.getModel().setValue("request_script_tag", data.get("request_script"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The script button is enabled again after the locking so the script can still be opened.
        this.getView().setEnable(Boolean.FALSE, new String[]{"webhookname", "flexpanelap", "flexpanelap2", "flexpanelap5"});
        this.getView().setEnable(Boolean.TRUE, new String[]{BTN_SCRIPT});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals(BTN_SCRIPT)) {
            // No close callback is registered, so nothing returned from the detail form reaches
            // this form.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("kem_script_tan_detail");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam(KEY_REMARK, this.getModel().getValue("request_script"));
            showParameter.setCustomParam(KEY_SCRIPT, this.getModel().getValue("request_script_tag"));
            this.getView().showForm(showParameter);
        }
    }

}
