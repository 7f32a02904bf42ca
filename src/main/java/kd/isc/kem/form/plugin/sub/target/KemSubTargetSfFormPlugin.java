/*
 * Drives a form that sets up a service flow as a subscription target. It loads a saved action
 * config from the form's custom parameters, picks the service flow and fills the param_entry grid
 * with that flow's input parameters, which can nest to any depth. buildParamEntry indexes the
 * flow's input definitions and the saved values by parent id. setEntryValue then recurses level by
 * level, using handleEdit when the parent view is kem_target_table and handleView otherwise. The
 * script button and grid cell clicks open modal editors, and closedCallBack writes back results
 * for the action ids kem_script_tan and var_value.
 */
package kd.isc.kem.form.plugin.sub.target;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.Pair;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.form.util.ServiceFlowParam;
import kd.isc.kem.form.util.ServiceFlowUtil;

public class KemSubTargetSfFormPlugin extends AbstractFormPlugin implements CellClickListener {

    /**
     * Key under which both the service flow object and the saved parameter rows keep their
     * identifier; rows written in handleView store it under lowercase id.
     */
    private static final String ID = "Id";
    private static final String BTN_SCRIPT = "btn_script";
    private static final String KEY_PARAM_ENTRY = "param_entry";
    /**
     * Keys from here through KEY_PARAMVALUE read the saved action config, where paramEntry is a
     * flat list of parameter maps linked by parentId; the var_ keys name the grid columns these
     * values are copied into.
     */
    private static final String KEY_PARAMENTRY = "paramEntry";
    private static final String KEY_PARAMNAME = "paramName";
    private static final String KEY_PARAMTYPE = "paramType";
    private static final String KEY_PARAMVALUE = "paramValue";
    private static final String KEY_VAR_CATEGORY = "var_category";
    private static final String KEY_VAR_TYPE = "var_type";
    private static final String KEY_VAR_DESC = "var_desc";
    private static final String KEY_IS_ARRAY = "is_array";
    private static final String KEY_VAR_VALUE = "var_value";
    private static final String KEY_VAR_NAME = "var_name";
    private static final String KEY_SERVICE_FLOW = "service_flow";
    private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
    private static final String KEY_NO_PROC_INST = "no_proc_inst";
    private static final String KEY_ASYN = "asyn";
    private static final String KEY_DISABLE_TRACE = "disable_trace";
    private static final String KEY_EVENTID = "eventid";
    private static final String KEY_SCRIPT = "script";
    private static final String KEY_SCRIPT_REMARK = "script_remark";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SCRIPT_TAG = "script_tag";
    private static final String FORM_KEM_SCRIPT_TAN = "kem_script_tan";
    private static final String KEM_TARGET_TABLE = "kem_target_table";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Besides the script button, cell clicks on the parameter grid are routed to cellClick
        // below.
        addClickListeners(BTN_SCRIPT);
        EntryGrid entryGrid = this.getView().getControl(KEY_PARAM_ENTRY);
        entryGrid.addCellClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Inside the listed parent forms the target is only displayed, so the panels are locked
        // and the script button is hidden; with no parent view everything stays editable.
        if (null != this.getView().getParentView()) {
            if (this.getView().getParentView().getEntityId().equals("kem_subscribe_inh") 
                    || this.getView().getParentView().getEntityId().equals("kem_subscribe")
                    || this.getView().getParentView().getEntityId().equals("kem_log_detail")
                    || this.getView().getParentView().getEntityId().equals("kem_subscribe_src")
                    || this.getView().getParentView().getEntityId().equals("kem_subscribe_src_inh")) {

                this.getView().setEnable(Boolean.FALSE, new String[]{"fieldsetpanelap", "flexpanelap1", "flexpanelap2"});
                this.getView().setVisible(Boolean.FALSE, new String[]{BTN_SCRIPT});
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> actionData = showParameter.getCustomParams();
        if (CollectionUtil.notEmpty(actionData)) {
            // The action config arrives as a JSON string under actionconfig_tag; an empty result
            // leaves the new form blank.
            Map<String, Object> config = JacksonUtil.readValue(D.s(actionData.get(KEY_ACTIONCONFIG_TAG)),
                    new TypeReference<Map<String, Object>>() {});
            if (CollectionUtil.isEmpty(config)) {
                return;
            }
            // The service flow must be in the model before buildParamEntry runs, because that
            // method reads it back to load the flow's inputs.
            this.getModel().setValue(KEY_SERVICE_FLOW, config.get(KEY_SERVICE_FLOW));
            this.buildParamEntry(config);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        /**
         * 服务流变更
         */
        if (e.getProperty().getName().equals(KEY_SERVICE_FLOW)) {
            // Choosing another flow makes the old rows and script invalid, so all are cleared and
            // the grid is rebuilt from the new flow's definitions with no saved values; clearing
            // the field only empties the grid.
            this.getModel().deleteEntryData(KEY_PARAM_ENTRY);
            this.getModel().setValue(KEY_SCRIPT, null);
            this.getModel().setValue(KEY_SCRIPT_TAG, null);
            if (null != this.getModel().getValue(KEY_SERVICE_FLOW)) {
                this.buildParamEntry(Collections.<String, Object>emptyMap());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Opens the script editor as a modal; the model's script_tag goes out as script and the
        // script field goes out as remark, the reverse naming that closedCallBack maps back.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_KEM_SCRIPT_TAN);
        showParameter.setCloseCallBack(new CloseCallBack(this, FORM_KEM_SCRIPT_TAN));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(KEY_TYPE, BTN_SCRIPT + "_sf");
        showParameter.setCustomParam(KEY_EVENTID, this.getEventId());
        showParameter.setCustomParam(KEY_SCRIPT, this.getModel().getValue("script_tag"));
        showParameter.setCustomParam("remark", this.getModel().getValue(KEY_SCRIPT));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getReturnData() != null) {
            // The script editor returns a map whose remark becomes the script field and whose
            // script_tag is stored unchanged.
            if (evt.getActionId().equals(FORM_KEM_SCRIPT_TAN)) {
                if (evt.getReturnData() instanceof Map) {
                    Map<String, Object> map = (Map) evt.getReturnData();
                    this.getModel().setValue("script", map.get("remark"));
                    this.getModel().setValue(KEY_SCRIPT_TAG, map.get(KEY_SCRIPT_TAG));
                }
            }else if (evt.getActionId().equals(KEY_VAR_VALUE)) {
                // The parameter value editor's result is written to whichever param_entry row is
                // current.
                int index = this.getModel().getEntryCurrentRowIndex(KEY_PARAM_ENTRY);
                this.getModel().setValue(KEY_VAR_VALUE, evt.getReturnData(), index);
            }
        }
    }
    
    @Override
    public void cellClick(CellClickEvent evt) {
        
        // With a parent other than kem_target_table, any clicked cell opens the value editor with
        // type 1; with kem_target_table as parent or with no parent, only the var_value column
        // opens it, with type 0.
        String field = evt.getFieldKey();
        if(null != this.getView().getParentView()) {
            IFormView view = this.getView().getParentView();
            if(null == view || !view.getEntityId().equals(KEM_TARGET_TABLE)) {
                showTargetParamForm(field, evt.getRow(), 1);
                return;
            }
        }
        if(field.equals(KEY_VAR_VALUE)) {
            showTargetParamForm(field, evt.getRow(), 0);
        }
    }
    
    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }
    
    /**
     * 服务流入参可多层嵌套，渲染入参入口参数
     * @param config 已存储的入参
     */
    private void buildParamEntry(Map<String, Object> config) {
        // 获取选择的服务流
        try {
            // Nothing is built until a flow is chosen; the flow's Id selects its input
            // definitions.
            Object value = this.getModel().getValue(KEY_SERVICE_FLOW);
            if (value == null) {
                return;
            }
            long id = ((DynamicObject) value).getLong(ID);
            List<ServiceFlowParam> variables = ServiceFlowUtil.getInputs(id);
            // Definitions are indexed as parent id, then field name, then definition, with 0 as
            // the parent id of top-level inputs, so each tree level is found by its parent's id.
            Map<Long, Map<String, ServiceFlowParam>> pidVarMap = new HashMap<>(8);
            for (ServiceFlowParam variable : variables) {
                Map<String, ServiceFlowParam> map = pidVarMap.computeIfAbsent(variable.getPid(), pid -> new HashMap<>(8));
                map.put(variable.getField(), variable);
            }
            // Saved rows are indexed the same way, as parent id, then parameter name, then the
            // pair of saved Id and row, so a definition and a saved row on the same level match by
            // name; a config without paramEntry leaves this index empty.
            List<Map<String, Object>> params = (List<Map<String, Object>>) config.getOrDefault(KEY_PARAMENTRY, Collections.emptyList());
            Map<Long, Map<String, Pair<Long, Map<String, Object>>>> pidDataMap = new HashMap<>(8);
            for (Map<String, Object> param : params) {
                Map<String, Pair<Long, Map<String, Object>>> data = pidDataMap.computeIfAbsent(D.l(param.get("parentId")), pid -> new HashMap<>(8));
                data.put(D.s(param.get(KEY_PARAMNAME)), new Pair<>(D.l(param.get(ID)), param));
            }
            // Recursion starts at parent id 0 on both sides, and edit mode applies only under
            // kem_target_table. A missing parent view throws here and, like any failure in this
            // method, is shown as an error message instead of propagating.
            String parentEntityId = this.getView().getParentView().getEntityId();
            setEntryValue(0, pidVarMap, 0L, pidDataMap, null, KEM_TARGET_TABLE.equals(parentEntityId));
            // The saved config keeps the script text under script_remark and the tag under script,
            // swapped relative to the model fields.
            this.getModel().setValue(KEY_SCRIPT, config.get(KEY_SCRIPT_REMARK));
            this.getModel().setValue(KEY_SCRIPT_TAG, config.get(KEY_SCRIPT));
            this.getModel().updateCache();
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Fetches one tree level from each index, and a parent id with no entries yields an empty map
     * that ends that branch. Edit mode walks the definitions, so every declared input gets a row;
     * view mode walks the saved rows, so only stored parameters appear.
     */
    private void setEntryValue(long varPid, Map<Long, Map<String, ServiceFlowParam>> pidVarMap, Long paramPid, Map<Long, Map<String, Pair<Long, Map<String, Object>>>> pidDataMap, Integer parentIndex, boolean isEdit) {
        Map<String, ServiceFlowParam> paramMap = pidVarMap.getOrDefault(varPid, new HashMap<>());
        Map<String, Pair<Long, Map<String, Object>>> dataMap = pidDataMap.getOrDefault(paramPid, new HashMap<>());
        if(isEdit) {
            handleEdit(pidVarMap, pidDataMap, parentIndex, paramMap, dataMap);
        } else {
            handleView(pidVarMap, pidDataMap, paramMap, dataMap);
        }
    }
    
    /**
     * Appends one grid row per saved parameter directly to the entry collection, copying the
     * stored name, category, type, description, array flag, value and parentId. It then recurses
     * into that parameter's children before the next sibling, so children follow their parent
     * depth-first, and siblings come in HashMap iteration order.
     */
    private void handleView(Map<Long, Map<String, ServiceFlowParam>> pidVarMap, Map<Long, Map<String, Pair<Long, Map<String, Object>>>> pidDataMap, Map<String, ServiceFlowParam> paramMap, Map<String, Pair<Long, Map<String, Object>>> dataMap) {
        if (CollectionUtil.isEmpty(dataMap)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_PARAM_ENTRY);
        for (Map.Entry<String, Pair<Long, Map<String, Object>>> entry : dataMap.entrySet()) {
            Pair<Long, Map<String, Object>> pair = entry.getValue();
            Map<String, Object> param = pair.getValue();
            DynamicObject row = entryEntity.addNew();
            row.set("id", param.get("Id"));
            row.set(KEY_VAR_NAME, param.get(KEY_PARAMNAME));
            row.set(KEY_VAR_CATEGORY, param.get(KEY_VAR_CATEGORY));
            row.set(KEY_VAR_TYPE, param.get(KEY_PARAMTYPE));
            row.set(KEY_VAR_DESC, param.get(KEY_VAR_DESC));
            row.set(KEY_IS_ARRAY, param.get("isArray"));
            row.set(KEY_VAR_VALUE, param.get(KEY_PARAMVALUE));
            row.set("pid", param.get("parentId"));
            ServiceFlowParam flowParam = paramMap.get(D.s(param.get(KEY_PARAMNAME)));
            // The definition is looked up only to continue down the definition side; if the flow
            // no longer declares this name, -1 is passed, while saved children are still found
            // through the saved Id.
            long currId = flowParam != null ? flowParam.getId() : -1;
            setEntryValue(currId, pidVarMap, pair.getKey(), pidDataMap, -1, false);
        }
    }
    
    /**
     * Creates one row per declared input on this level, fills its value from the saved row of the
     * same name, then recurses with the definition's id and the saved row's Id. Example:
     * definition A (id 5, pid 0) has child B (pid 5); saved A has Id 100 and parentId 0, and saved
     * B has parentId 100 and value x. A gets a new row at index i, and recursion with (5, 100)
     * inserts B using i and sets x.
     */
    private void handleEdit(Map<Long, Map<String, ServiceFlowParam>> pidVarMap, Map<Long, Map<String, Pair<Long, Map<String, Object>>>> pidDataMap, Integer parentIndex, Map<String, ServiceFlowParam> paramMap, Map<String, Pair<Long, Map<String, Object>>> dataMap) {
        if (CollectionUtil.isEmpty(paramMap)) {
            return;
        }
        for (Map.Entry<String, ServiceFlowParam> entry : paramMap.entrySet()) {
            ServiceFlowParam param = entry.getValue();
            int index;
            // Top-level inputs are appended, while nested ones are added through insertEntryRow
            // with the parent's row index.
            if (param.getPid() == 0) {
                index = this.getModel().createNewEntryRow(KEY_PARAM_ENTRY);
            } else {
                index = this.getModel().insertEntryRow(KEY_PARAM_ENTRY, parentIndex);
            }
            this.getModel().setValue(KEY_VAR_NAME, param.getField(), index);
            this.getModel().setValue(KEY_VAR_CATEGORY, param.getCategory(), index);
            this.getModel().setValue(KEY_VAR_TYPE, param.getType(), index);
            this.getModel().setValue(KEY_VAR_DESC, param.getRemark(), index);
            this.getModel().setValue(KEY_IS_ARRAY, param.isMul(), index);
            Pair<Long, Map<String, Object>> pair = null;
            if (dataMap != null) {
                pair = dataMap.get(param.getField());
                if (pair != null) {
                    this.getModel().setValue(KEY_VAR_VALUE, pair.getValue().get(KEY_PARAMVALUE), index);
                }
            }
            // Without a saved row of this name, null is passed as the data parent id for the
            // children.
            setEntryValue(param.getId(), pidVarMap, pair == null ? null : pair.getKey(), pidDataMap, index, true);
        }
    }
    /**
     * Opens the kem_params_value editor for one cell, passing the type chosen in cellClick, the
     * event id and, when the cell is non-empty, its current text as paravalue; the field key goes
     * as the last argument.
     */
    private void showTargetParamForm(String field, int row, int type) {
        Map<String, Object> params = new HashMap<>();
        params.put("paramtype", 0);
        params.put("lab", 4);
        params.put(KEY_TYPE, type);
        params.put(KEY_EVENTID, this.getEventId());
        String value = D.s(this.getModel().getValue(field, row));
        if (StringUtil.isNotEmpty(value)) {
            params.put("paravalue", value);
        }
        kd.isc.kem.form.util.FormOpener.showForm(this, "kem_params_value", "", params, field);
    }
    /**
     * Returns null when there is no parent or the parent is kem_log_detail. Under kem_target_table
     * the grandparent's eventid is read instead, and the result is the Id of that eventid object,
     * or null when the field is empty.
     */
    private Object getEventId() {
        IFormView view = this.getView().getParentView();
        if(null == view) {
            return null;
        }
        if(view.getEntityId().equals("kem_log_detail")) {
            return null;
        } else {
            if(view.getEntityId().equals(KEM_TARGET_TABLE)) {
                view = view.getParentView();
            }
            if(null != view && null != view.getModel().getValue(KEY_EVENTID)) {
                return ((DynamicObject)view.getModel().getValue(KEY_EVENTID)).get("Id");
            } else {
                return null;
            }
        }
        
    }
}
