/*
 * On new data, embeds the isc_con_evt_que form into the flex_isc container at a fixed 750px
 * height. This view closes itself when the embedded form closes.
 */
package kd.isc.kem.form.plugin.log;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 触发日志
 */
public class KemTriggerLogTablePlugin extends AbstractFormPlugin implements ListboxClickListener {

    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("isc_con_evt_que");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flex_isc");
        StyleCss value = new StyleCss();
        value.setHeight("750px");
        showParameter.getOpenStyle().setInlineStyleCss(value);
        // The callback registered here is what lets closedCallBack close this view once the
        // embedded form is closed.
        showParameter.setCloseCallBack(new CloseCallBack(this,"isc"));
        this.getView().showForm(showParameter);

    }


    @Override
    public void listboxClick(ListboxEvent listboxEvent) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is not checked, so any close callback reaching this plugin closes the
        // view.
        this.getView().close();
    }
}
