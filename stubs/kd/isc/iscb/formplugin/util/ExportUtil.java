// Stand-in for the integration platform: export with package.
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExportUtil {
    public static final String EXPORT_FORM = "isc_export_with_package";

    /** Shows the export-with-package form for the entity and the operation's records (custom params "entity", "ids"). */
    public static void showExportForm(AbstractFormPlugin plugin, AfterDoOperationEventArgs evt, String entity) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(EXPORT_FORM);
        p.setCustomParam("entity", entity);
        p.setCustomParam("ids", new ArrayList<>(evt.getOperationResult().getSuccessPkIds()));
        p.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(p);
    }
}
