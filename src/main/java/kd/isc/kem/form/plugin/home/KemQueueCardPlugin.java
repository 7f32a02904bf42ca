/*
 * Shows in the "label_num" label how many kem_msg_queue records have status "C1". The count is
 * taken on new data and again on the refresh button, which also stamps "modifydate". Clicking the
 * label or the "flexpanelap12" panel opens the kem_msg_queue list in a new main tab, filtered to
 * the same status, so the list matches the count shown.
 */
package kd.isc.kem.form.plugin.home;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KemQueueCardPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("flexpanelap12", "label_num", "refresh");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildData();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("flexpanelap12") || key.equals("label_num")) {
            ListShowParameter showParameter = new ListShowParameter();
            String billFormId = "kem_msg_queue";
            // The list filter repeats the buildData condition so the opened list and the label
            // agree.
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("status","=","C1"));
            showParameter.setBillFormId(billFormId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The clicked key is appended to the page id, so the panel and the label each get a
            // page id of their own.
            showParameter.setPageId(this.getView().getPageId() + key);
            this.getView().showForm(showParameter);
        } else if (key.equals("refresh")) {
            buildData();
            this.getModel().setValue("modifydate", new Date());

        }
    }

    private void buildData() {
        // The count comes from loading the id of every matching row and taking the size of the
        // collection.
        DynamicObjectCollection datas = QueryServiceHelper.query("kem_msg_queue", "id", new QFilter("status","=","C1").toArray());
        Label label = this.getControl("label_num");
        label.setText(datas.size() + "");
    }

}
