/*
 * Opens a form as a modal dialog. When it closes, the platform calls the plug-in's closedCallBack
 * with the given callbackId, so the plug-in can tell which dialog returned.
 */
package kd.isc.kem.form.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/** Opens a modal form whose returned data comes back to the plug-in's closedCallBack under callbackId. */
public class FormOpener {
    private FormOpener() {
    }

    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String callbackId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // A null or empty caption keeps the form's own caption.
        if (caption != null && !caption.isEmpty()) {
            parameter.setCaption(caption);
        }
        // Null params leave the parameter's custom params unset.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callbackId becomes the action id that closedCallBack receives.
        parameter.setCloseCallBack(new CloseCallBack(plugin, callbackId));
        plugin.getView().showForm(parameter);
    }
}
