// Stand-in for the host platform: a report form: its query parameter and grid.
package kd.bos.mvc.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;

public class ReportView extends FormView {
    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    /** Runs the report query again (beforeQuery, then the data plug-in). */
    public void refresh() {
        FormHost.query(this);
    }
}
