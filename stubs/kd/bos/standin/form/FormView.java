// Stand-in for the host platform: a shown form; it records what its plug-ins do to it.
package kd.bos.standin.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.base.BaseModel;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.data.Store;

/**
 * Records what plug-ins do to a form instead of displaying anything: notifications, confirm texts,
 * visibility and enabled flags, opened URLs and child forms are kept in maps and lists that the
 * getters return. Child forms opened by showForm are kept by page id, so getView can search from
 * the root form down. close fires beforeClosed, then hands returnData to the parent's closed
 * callback. invokeOperation fires beforeDoOperation, does store work for a fixed set of operation
 * keys, then fires afterDoOperation.
 */
public class FormView implements IFormView {
    FormShowParameter param;
    FormView parent;
    BaseModel model;
    JSONObject meta;
    String formId;
    String entity;
    final List<AbstractFormPlugin> plugins = new ArrayList<>();
    final Map<String, Control> controls = new HashMap<>();
    private final Map<String, FormView> children = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        public String get(String k) {
            return cache.get(k);
        }

        public void put(String k, String v) {
            cache.put(k, v);
        }

        public void remove(String k) {
            cache.remove(k);
        }
    };
    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private final Map<String, List<String>> notes = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> urls = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    /** Calls each plug-in (a copy of the list, so plug-ins may open forms meanwhile). */
    public void fire(Consumer<AbstractFormPlugin> call) {
        new ArrayList<>(plugins).forEach(call);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public String getFormId() {
        return formId;
    }

    /** The entity the form's data is stored as. */
    public String getEntity() {
        return entity;
    }

    public JSONObject getMeta() {
        return meta;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            JSONObject types = meta.getJSONObject("controls");
            c = FormHost.newControl(types == null ? null : types.getString(key));
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public BaseModel getModel() {
        return model;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    /** The open form with this page id, looked up from the root form down. */
    @Override
    public FormView getView(String pageId) {
        FormView root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root.find(pageId);
    }

    private FormView find(String pageId) {
        if (!closed && getPageId().equals(pageId)) {
            return this;
        }
        for (FormView c : children.values()) {
            FormView v = c.find(pageId);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showForm(FormShowParameter p) {
        shownForms.add(p);
        FormView child = FormHost.open(p, this);
        children.put(child.getPageId(), child);
    }

    /** Closes the form; the parent's plug-ins get the returned data under the close callback's action id. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        closed = true;
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent ev = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            List<AbstractFormPlugin> to = parent.plugins.contains(cb.getPlugin())
                    ? Collections.singletonList((AbstractFormPlugin) cb.getPlugin()) : new ArrayList<>(parent.plugins);
            to.forEach(p -> p.closedCallBack(ev));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void setVisible(Boolean v, String... keys) {
        Arrays.stream(keys).forEach(k -> visible.put(k, v));
    }

    @Override
    public void setEnable(Boolean v, String... keys) {
        Arrays.stream(keys).forEach(k -> enabled.put(k, v));
    }

    /**
     * Notifications are only stored under their kind, not shown to a user as the platform shows
     * them.
     */
    private void note(String kind, String text) {
        notes.computeIfAbsent(kind, k -> new ArrayList<>()).add(text);
    }

    @Override
    public void showTipNotification(String msg) {
        note("tip", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        note("success", msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        note("error", msg);
    }

    @Override
    public void showMessage(String msg) {
        note("message", msg);
    }

    @Override
    public void showErrMessage(String msg, String title) {
        note("error", title == null ? msg : title + ": " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only the text and the callback id are recorded. No dialog is shown, and confirmCallBack
        // is never fired, unlike the platform, which calls it when the user answers.
        note("confirm", msg);
        note("confirmId", listener.getCallBackId());
    }

    @Override
    public void showOperationResult(OperationResult result) {
        note("operation", result.getMessage());
    }

    /**
     * Runs an operation: beforeDoOperation (cancellable), the store work for save, delete, submit,
     * unsubmit, enable, disable and refresh, then afterDoOperation with the done pks.
     */
    @Override
    public OperationResult invokeOperation(String key) {
        String k = key.toLowerCase();
        AbstractOperate op = "save".equals(k) ? new Save() : "delete".equals(k) ? new Delete() : "submit".equals(k) ? new Submit()
                : "unsubmit".equals(k) ? new UnSubmit() : "copy".equals(k) ? new Copy() : "refresh".equals(k) ? new Refresh()
                : "enable".equals(k) || "disable".equals(k) ? new AbstractOperate() : new Donothing();
        op.setOperateKey(k);
        boolean list = this instanceof ListView;
        op.setEntityId(list ? ((ListView) this).getBillFormId() : formId);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selection);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, rows);
        fire(p -> p.beforeDoOperation(before));
        OperationResult r = new OperationResult();
        if (before.isCancel()) {
            r.setSuccess(false);
            return r;
        }
        String empty = !list && ("save".equals(k) || "check".equals(k)) ? emptyMustInput() : "";
        if (!empty.isEmpty()) {
            r.setSuccess(false);
            r.setMessage("请填写必录项：" + empty);
            return r;
        }
        List<Object> pks = new ArrayList<>();
        if (list) {
            rows.forEach(row -> pks.add(row.getPrimaryKeyValue()));
        } else {
            pks.add("save".equals(k) ? Store.save(model.getDataEntity()).getPkValue() : model.getDataEntity().getPkValue());
        }
        String field = k.endsWith("submit") ? "status" : k.endsWith("able") ? "enable" : null;
        for (Object pk : pks) {
            if ("delete".equals(k)) {
                Store.delete(entity, pk);
            } else if (field != null) {
                DynamicObject o = list ? Store.load(entity, pk) : model.getDataEntity();
                if (o != null) {
                    o.set(field, "submit".equals(k) ? "B" : "unsubmit".equals(k) ? "A" : "enable".equals(k) ? "1" : "0");
                    Store.save(o);
                }
            }
        }
        if (list && (field != null || "delete".equals(k) || "refresh".equals(k))) {
            ((ListView) this).refresh();
        }
        r.getSuccessPkIds().addAll(pks);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, k, r)));
        return r;
    }

    /** The empty must-input fields (the metadata's "mustInput" and controls set must-input), comma-joined. */
    private String emptyMustInput() {
        Set<String> keys = new LinkedHashSet<>();
        if (meta.getJSONArray("mustInput") != null) {
            meta.getJSONArray("mustInput").forEach(f -> keys.add((String) f));
        }
        controls.forEach((key, c) -> {
            if (c instanceof FieldEdit && ((FieldEdit) c).isMustInput()) {
                keys.add(key);
            }
        });
        return keys.stream().filter(f -> model.getValue(f) == null || "".equals(model.getValue(f))).collect(Collectors.joining(", "));
    }

    /**
     * The body is empty. The platform's updateView pushes the control's current value to the
     * client, but this stub does nothing, so checks must read the model instead.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    /** Recorded texts of a kind: tip, success, error, message, confirm, confirmId, operation. */
    public List<String> getNotes(String kind) {
        return notes.getOrDefault(kind, Collections.emptyList());
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The child forms opened by showForm, in order. */
    public List<FormView> getChildren() {
        return new ArrayList<>(children.values());
    }

    /** The last child form opened with this form id (or, for lists, bill form id), or null. */
    public FormView getChild(String formId) {
        FormView found = null;
        for (FormView c : children.values()) {
            if (formId.equals(c.formId)) {
                found = c;
            }
        }
        return found;
    }

    /** What setVisible last set for the key (null if never set). */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** What setEnable last set for the key (null if never set). */
    public Boolean getEnabled(String key) {
        return enabled.get(key);
    }

    public List<String> getUrls() {
        return urls;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selection;
    }
}
