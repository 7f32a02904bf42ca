// Stand-in for the host platform: a list form: the bill's rows queried with the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.TreeModel;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;

public class ListView extends FormView {
    private final TreeModel treeModel = new TreeModel();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<QFilter> filters = new ArrayList<>();

    public String getBillFormId() {
        return getFormId();
    }

    /** The grid control of the list. */
    public BillList getBillList() {
        return FormHost.billList(this);
    }

    public List<DynamicObject> getRows() {
        return getBillList().getRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    /** Filter columns (with their defaults) after filterContainerInit. */
    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** Filters added by the plug-ins' setFilter. */
    public List<QFilter> getFilters() {
        return filters;
    }

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public TreeView getTreeView() {
        return getControl("treeview");
    }

    /** Runs the list query again. */
    public void refresh() {
        FormHost.query(this);
    }
}
