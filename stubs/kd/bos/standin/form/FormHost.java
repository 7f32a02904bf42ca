// Stand-in for the host platform: opens forms from kem/forms.json, runs their plug-ins, and plays the user's acts.
package kd.bos.standin.form;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Scanner;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.Listbox;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.standin.data.Store;

public final class FormHost {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.chart", "kd.bos.form.field",
        "kd.bos.form.container", "kd.bos.form.cardentry", "kd.bos.ext.form.control", "kd.bos.list", "kd.bos.report"};
    private static JSONObject forms;
    private static int pages;

    private FormHost() {
    }

    /** A JSON object resource of the classpath, its keys in file order (empty if there is none). */
    public static JSONObject resource(String path) {
        InputStream in = FormHost.class.getClassLoader().getResourceAsStream(path);
        return in == null ? new JSONObject()
            : JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), Feature.OrderedField);
    }

    /** The metadata of a form in kem/forms.json (empty if the form is not listed). */
    public static synchronized JSONObject meta(String formId) {
        if (forms == null) {
            forms = resource("kem/forms.json");
        }
        JSONObject m = formId == null ? null : forms.getJSONObject(formId);
        return m == null ? new JSONObject() : m;
    }

    /** Opens a form as the root (no parent view): the example's and the tests' entry point. */
    public static FormView open(FormShowParameter p) {
        return open(p, null);
    }

    static FormView open(FormShowParameter p, FormView parent) {
        boolean list = p instanceof ListShowParameter;
        String id = list ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        JSONObject m = meta(id);
        String kind = m.getString("kind");
        FormView v = list ? new ListView() : "report".equals(kind) ? new ReportView() : new FormView();
        if (p.getPageId() == null) {
            p.setPageId("page" + (++pages));
        }
        v.param = p;
        v.parent = parent;
        v.meta = m;
        v.formId = id;
        v.entity = m.getString("entity") != null ? m.getString("entity") : id;
        Object pk = p instanceof BaseShowParameter ? ((BaseShowParameter) p).getPkId() : null;
        v.model = new BaseModel(v.entity, list ? new JSONObject() : m, pk);
        v.model.entryDeleted = k -> {
            if (v.controls.get(k) instanceof EntryGrid) {
                ((EntryGrid) v.controls.get(k)).getRowBackcolors().clear();
            }
        };
        JSONArray names = !list ? m.getJSONArray("plugins")
            : m.containsKey("listPlugins") ? m.getJSONArray("listPlugins") : "list".equals(kind) ? m.getJSONArray("plugins") : null;
        for (Object n : names == null ? new JSONArray() : names) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) create(n.toString());
            plugin.setView(v);
            v.plugins.add(plugin);
        }
        v.fire(x -> x.preOpenForm(new PreOpenFormEventArgs(p)));
        v.fire(AbstractFormPlugin::initialize);
        if (list && v.plugins.stream().anyMatch(x -> x instanceof AbstractTreeListPlugin)) {
            typed(v, TreeView.class, "treeview").getListeners().addAll(v.plugins);
        }
        EventObject e = new EventObject(v);
        v.fire(x -> x.registerListener(e));
        if (list) {
            ListView lv = (ListView) v;
            JSONObject cols = m.getJSONObject("filterColumns");
            if (cols != null) {
                cols.forEach((k, d) -> lv.getFilterColumns().add(new FilterColumn(k, d)));
            }
            FilterContainerInitArgs fa = new FilterContainerInitArgs(lv.getFilterColumns());
            fireList(v, x -> x.filterContainerInit(fa));
            SetFilterEvent se = new SetFilterEvent();
            fireList(v, x -> x.setFilter(se));
            lv.getFilters().addAll(se.getQFilters());
            query(lv);
        }
        v.fire(v.model.isLoaded() ? x -> x.afterLoadData(e) : x -> x.afterCreateNewData(e));
        v.fire(x -> x.afterBindData(e));
        if (v instanceof ReportView) {
            query((ReportView) v);
        }
        return v;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A control of the type named in the metadata (searched in the control packages); plain Control if none. */
    static Control newControl(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                Class<?> c = type == null ? null : Class.forName(pkg + "." + type);
                if (c != null && Control.class.isAssignableFrom(c)) {
                    return (Control) c.newInstance();
                }
            } catch (ReflectiveOperationException ignored) {
                // not in this package
            }
        }
        return new Control();
    }

    /** The view's control of this type: the key the metadata gives it, else the default key. */
    @SuppressWarnings("unchecked")
    static <T extends Control> T typed(FormView v, Class<T> type, String defaultKey) {
        JSONObject types = v.meta.getJSONObject("controls");
        String key = defaultKey;
        if (types != null) {
            for (String k : types.keySet()) {
                if (type.getSimpleName().equals(types.getString(k))) {
                    key = k;
                }
            }
        }
        Control c = v.getControl(key);
        if (!type.isInstance(c)) {
            c = (Control) create(type.getName());
            c.setKey(key);
            c.setView(v);
            v.controls.put(key, c);
        }
        return (T) c;
    }

    public static BillList billList(ListView v) {
        return typed(v, BillList.class, "billlistap");
    }

    public static ReportList reportList(ReportView v) {
        return typed(v, ReportList.class, "reportlistap");
    }

    private static void fireList(FormView v, Consumer<AbstractListPlugin> call) {
        v.fire(x -> {
            if (x instanceof AbstractListPlugin) {
                call.accept((AbstractListPlugin) x);
            }
        });
    }

    /**
     * The list query: the show parameter's filters, setFilter's filters, the tree list filters and
     * the filter column defaults (a number N <= 0 means "since N days ago", other values "field = value").
     */
    public static void query(ListView v) {
        ListFilterParameter lf = ((ListShowParameter) v.getFormShowParameter()).getListFilterParameter();
        List<QFilter> fs = new ArrayList<>(lf.getQFilters());
        if (lf.getFilter() != null) {
            fs.add(lf.getFilter());
        }
        fs.addAll(v.getFilters());
        fs.addAll(v.getTreeModel().getTreeListFilter());
        for (FilterColumn c : v.getFilterColumns()) {
            Object d = c.getDefaultValue();
            if (d instanceof Number && ((Number) d).intValue() <= 0) {
                LocalDate since = LocalDate.now().plusDays(((Number) d).intValue());
                fs.add(new QFilter(c.getFieldName(), ">=", Date.from(since.atStartOfDay(ZoneId.systemDefault()).toInstant())));
            } else if (d != null) {
                fs.add(new QFilter(c.getFieldName(), "=", d));
            }
        }
        billList(v).setRows(Store.query(v.getEntity(), fs.toArray(new QFilter[0])));
    }

    /**
     * The report query: a filter per filter column or head field (the model's value, else the column's
     * default), beforeQuery, the data plug-in's query, then packageData for each row.
     */
    public static void query(ReportView v) {
        ReportQueryParam qp = new ReportQueryParam();
        JSONObject defaults = new JSONObject(true);
        for (String part : new String[]{"filterColumns", "fields"}) {
            if (v.getMeta().getJSONObject(part) != null) {
                v.getMeta().getJSONObject(part).forEach(defaults::putIfAbsent);
            }
        }
        defaults.forEach((k, d) -> {
            Object val = v.getModel().getValue(k);
            val = val instanceof DynamicObject ? ((DynamicObject) val).getPkValue() : val == null || "".equals(val) ? d : val;
            if (val != null) {
                qp.getFilter().getQFilters().add(new QFilter(k, "=", val));
            }
        });
        v.setQueryParam(qp);
        v.fire(x -> {
            if (x instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) x).beforeQuery(qp);
            }
        });
        String dp = v.getMeta().getString("dataPlugin");
        if (dp == null) {
            return;
        }
        AbstractReportListDataPlugin data = (AbstractReportListDataPlugin) create(dp);
        data.setQueryParam(qp);
        ReportList rl = reportList(v);
        try {
            rl.setDataSet(data.query(qp, null));
        } catch (Throwable ex) {
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new IllegalStateException(ex);
        }
        List<DynamicObject> rows = new ArrayList<>();
        rl.getNoLinkKeys().clear();
        for (Row r : rl.getDataSet()) {
            DynamicObject o = new DynamicObject(v.getEntity());
            r.toMap().forEach(o::set);
            rows.add(o);
            PackageDataEvent pe = new PackageDataEvent(rl, o, rl.getNoLinkKeys());
            v.fire(x -> {
                if (x instanceof AbstractReportFormPlugin) {
                    ((AbstractReportFormPlugin) x).packageData(pe);
                }
            });
        }
        rl.setRows(rows);
    }

    private static List<Object> listeners(IFormView view, String key) {
        return new ArrayList<>(view.getControl(key).getListeners());
    }

    /** The user clicks a control: beforeClick, then (unless cancelled) click, to its click listeners. */
    public static void click(IFormView view, String key) {
        Control c = view.getControl(key);
        BeforeClickEvent be = new BeforeClickEvent(c);
        List<Object> ls = listeners(view, key);
        ls.stream().filter(l -> l instanceof ClickListener).forEach(l -> ((ClickListener) l).beforeClick(be));
        if (!be.isCancel()) {
            EventObject e = new EventObject(c);
            ls.stream().filter(l -> l instanceof ClickListener).forEach(l -> ((ClickListener) l).click(e));
        }
    }

    /**
     * The user clicks a toolbar item: beforeItemClick, then itemClick, to the form's plug-ins. Items
     * named tbl&lt;op&gt; or bar_&lt;op&gt; then run their operation (tbldel: delete; tblnew...: a new bill from a list);
     * a refused operation's message is shown as showOperationResult does.
     */
    public static void itemClick(IFormView view, String itemKey) {
        FormView v = (FormView) view;
        Control bar = v.getControl("toolbarap");
        BeforeItemClickEvent be = new BeforeItemClickEvent(bar, itemKey);
        v.fire(x -> x.beforeItemClick(be));
        if (be.isCancel()) {
            return;
        }
        v.fire(x -> x.itemClick(new ItemClickEvent(bar, itemKey)));
        String op = itemKey.startsWith("tbl") ? itemKey.substring(3) : itemKey.startsWith("bar_") ? itemKey.substring(4) : null;
        if (op != null) {
            if (op.startsWith("new") && v instanceof ListView) {
                showBill(v, null);
            } else {
                OperationResult r = v.invokeOperation("del".equals(op) ? "delete" : op);
                if (!r.isSuccess() && r.getMessage() != null) {
                    v.showOperationResult(r);
                }
            }
        }
    }

    /** The user selects list rows by primary key; the last becomes the current row. */
    public static void selectRows(IFormView view, Object... pks) {
        ListView v = (ListView) view;
        v.getSelectedRows().clear();
        for (Object pk : pks) {
            DynamicObject row = v.getRows().stream().filter(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(pk))).findFirst().orElse(null);
            ListSelectedRow sel = new ListSelectedRow(pk, row == null ? null : row.getString("number"));
            v.getSelectedRows().add(sel);
            billList(v).setCurrentSelectedRowInfo(sel);
        }
    }

    /**
     * The user clicks a hyperlink in row rowIndex. A list: billListHyperLinkClick with the BillList
     * (current row set), then unless cancelled the bill opens. A report: the report list's hyperlink listeners.
     */
    public static void hyperLinkClick(IFormView view, String fieldName, int rowIndex) {
        if (view instanceof ReportView) {
            ReportList rl = reportList((ReportView) view);
            if (rl.getNoLinkKeys().contains(fieldName)) {
                return;
            }
            HyperLinkClickEvent e = new HyperLinkClickEvent(rl, fieldName, rowIndex, rl.getRows().get(rowIndex));
            listeners(view, rl.getKey()).stream().filter(l -> l instanceof HyperLinkClickListener)
                .forEach(l -> ((HyperLinkClickListener) l).hyperLinkClick(e));
            return;
        }
        ListView v = (ListView) view;
        BillList bl = billList(v);
        DynamicObject row = bl.getRows().get(rowIndex);
        bl.setCurrentSelectedRowInfo(new ListSelectedRow(row.getPkValue(), row.getString("number")));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(bl, fieldName, rowIndex, row));
        fireList(v, x -> x.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(v, row.getPkValue());
        }
    }

    /** A list opens its bill form (new when pk is null) after the list plug-ins' beforeShowBill. */
    public static void showBill(IFormView view, Object pk) {
        ListView v = (ListView) view;
        BillShowParameter p = new BillShowParameter();
        p.setFormId(v.getBillFormId());
        p.setPkId(pk);
        p.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(v, p);
        fireList(v, x -> x.beforeShowBill(e));
        if (!e.isCancel()) {
            v.showForm(p);
        }
    }

    /** The user clicks an item of a list box. */
    public static void listboxClick(IFormView view, String key, String itemId) {
        Control c = view.getControl(key);
        if (c instanceof Listbox) {
            ((Listbox) c).activeItem(itemId);
        }
        ListboxEvent e = new ListboxEvent(c, itemId);
        listeners(view, key).stream().filter(l -> l instanceof ListboxClickListener).forEach(l -> ((ListboxClickListener) l).listboxClick(e));
    }

    /** The user clicks row (0-based) of an entry grid or card entry; it becomes the current row. */
    public static void rowClick(IFormView view, String key, int row) {
        ((BaseModel) view.getModel()).setEntryCurrentRowIndex(key, row);
        RowClickEvent e = new RowClickEvent(view.getControl(key), row);
        listeners(view, key).stream().filter(l -> l instanceof RowClickEventListener).forEach(l -> ((RowClickEventListener) l).entryRowClick(e));
    }

    /** The user clicks a cell of an entry grid; its row becomes the current row. */
    public static void cellClick(IFormView view, String key, int row, String fieldKey) {
        ((BaseModel) view.getModel()).setEntryCurrentRowIndex(key, row);
        CellClickEvent e = new CellClickEvent(view.getControl(key), row, fieldKey);
        listeners(view, key).stream().filter(l -> l instanceof CellClickListener).forEach(l -> ((CellClickListener) l).cellClick(e));
    }

    /** The user changes a head field: the model's value, then propertyChanged. */
    public static void setValue(IFormView view, String key, Object value) {
        setValue(view, key, value, -1);
    }

    /** The user changes an entry field in row (0-based; -1 for a head field), then propertyChanged. */
    public static void setValue(IFormView view, String key, Object value, int row) {
        if (row < 0) {
            view.getModel().setValue(key, value);
        } else {
            view.getModel().setValue(key, value, row);
        }
        PropertyChangedArgs a = new PropertyChangedArgs(new Property(key.substring(key.indexOf('.') + 1)));
        ((FormView) view).fire(x -> x.propertyChanged(a));
    }

    /** The user answers the confirm box shown with this callback id (yes: "Yes", else "No"). */
    public static void answerConfirm(IFormView view, String callBackId, boolean yes) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, callBackId, yes ? "Yes" : "No");
        ((FormView) view).fire(x -> x.confirmCallBack(e));
    }

    /** The user opens the F7 of a basedata field; returns the event (its list show parameter and filters). */
    public static BeforeF7SelectEvent beforeF7Select(IFormView view, String key) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(((BaseModel) view.getModel()).getBasedataEntity(key));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(view.getControl(key), new Property(key), p);
        listeners(view, key).stream().filter(l -> l instanceof BeforeF7SelectListener).forEach(l -> ((BeforeF7SelectListener) l).beforeF7Select(e));
        return e;
    }

    /** The user clicks a tree node; a list then runs its query again. */
    public static void treeNodeClick(IFormView view, String key, Object nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(view.getControl(key), null, nodeId);
        listeners(view, key).stream().filter(l -> l instanceof TreeNodeClickListener).forEach(l -> ((TreeNodeClickListener) l).treeNodeClick(e));
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        }
    }

    /** A child form returns data to its parent and closes (the parent's closedCallBack runs). */
    public static void closeChild(IFormView child, Object returnData) {
        child.returnDataToParent(returnData);
        child.close();
    }
}
