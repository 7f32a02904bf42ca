// Stand-in for the integration platform: opening forms and showing errors.
package kd.isc.iscb.formplugin.util;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class FormOpener {
    public static final String IMPORT_FORM = "isc_import_data";

    /** Shows the error's message (its class name when it has none) as an error notification. */
    public static void showErrorMessage(IFormView view, Throwable e) {
        String msg = e.getMessage();
        view.showErrorNotification(msg == null || msg.trim().isEmpty() ? e.getClass().getName() : msg);
    }

    /** Shows an error message box: the message with its detail. */
    public static void showErrorMessage(IFormView view, String message, String detail) {
        view.showErrMessage(detail, message);
    }

    /** Opens the list of the bill form in a new tab, with the filters and custom params. */
    public static void openBillListWithParam(AbstractFormPlugin plugin, String billFormId, List<QFilter> filters, String caption, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.getListFilterParameter().setQFilters(filters);
        p.setCustomParams(params);
        if (caption != null) {
            p.setCaption(caption);
        }
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(p);
    }

    /** Opens the import form for the entity (custom param "entity"). */
    public static void openImportForm(AbstractFormPlugin plugin, IFormView view, String entity) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(IMPORT_FORM);
        p.setCustomParam("entity", entity);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }
}
