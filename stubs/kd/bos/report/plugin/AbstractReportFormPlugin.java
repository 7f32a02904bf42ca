// Stand-in for the host platform: base of report form plug-ins.
package kd.bos.report.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;

/**
 * Query hooks do nothing; the form host calls them.
 */
public class AbstractReportFormPlugin extends AbstractFormPlugin {
    public ReportQueryParam getQueryParam() {
        return ((ReportView) getView()).getQueryParam();
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent e) {
    }
}
