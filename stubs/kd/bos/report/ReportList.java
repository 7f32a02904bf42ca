// Stand-in for the host platform: the grid of a report: the queried data set and its rows.
package kd.bos.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * Keeps data set, rows and no-link keys as plain fields the form host fills and reads.
 */
public class ReportList extends Control {
    private DataSet dataSet;
    private List<DynamicObject> rows = new ArrayList<>();
    private final Set<String> noLinkKeys = new HashSet<>();

    public void addHyperClickListener(HyperLinkClickListener l) {
        listeners.add(l);
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public Set<String> getNoLinkKeys() {
        return noLinkKeys;
    }
}
