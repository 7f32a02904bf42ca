/*
 * Moves web API target configuration between a stored JSON form and the entry grids and fields of
 * a form model, and builds similar configuration objects for message, script, service-flow and
 * webhook targets. initWebApiData parses a saved config and fills the form in one of two ways.
 * When the parent view is the target table, it merges the config onto the API definition rows.
 * Otherwise it copies the config straight into the entries. buildApiTargetData does the reverse,
 * reading the same entries back into a JSONObject under the same keys (Id, parentId, paramName,
 * paramValue and others), so both sides must change together. Body parameters form a tree linked
 * by Id and pid, which the edit path rebuilds recursively with fresh ids.
 */
package kd.isc.kem.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.id.ID;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.message.api.IMessageCenterService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.core.subscribe.model.TargetInput;

/**
 * Only static helpers; the class keeps no state between calls.
 */
public class KemParamsBuildUtil {

    /**
     * Used both as a key in the saved JSON config and as the property name on entry rows and API
     * records.
     */
    private static final String KEY_ID = "Id";

    /**
     * Entry column that links a body row to the Id of its parent row; root rows carry 0.
     */
    private static final String PID = "pid";
    private static final String KEY_WEB_URL_PARAMS = "web_url_params";
    private static final String KEY_WEB_REQ_BODY = "web_req_body";
    private static final String KEY_WEB_REQ_HEADER = "web_req_header";

    //视图
    /*** 接口属性 ***/
    // 目标API*
    private static final String KEY_TARGETAPI = "targetapi";
    // 目标数据源*
    private static final String KEY_TARGET_DATASOURCE = "target_datasource";
    // 脚本
    private static final String KEY_SCRIPT = "script";

    // 断言
    private static final String KEY_ASSERTION = "assertion";
    // 请求头
    private static final String KEY_HEADER = "header";
    // 请求体
    private static final String KEY_BODY = "body";
    //queryString
    private static final String KEY_QUERYSTRING = "queryString";

    //field
    /*** 接口属性 ***/
    // 集成平台接口HTTPMETHOD*
    public static final String KEY_HTTPMETHOD = "httpmethod";

    // 集成平台脚本
    private static final String KEY_CODEEDITAP = "codeeditap";

    /*** 参数 ***/
    // 获取脚本填充值
    private static final String KEY_CODEEDIT_SCRIPT = "codeedit_script";
    //常量值
    private static final String KEY_CODEEDIT_COM = "codeedit_com";

    public static final String KEY_METHOD = "method";
    // 接口地址前缀
    private static final String KEY_URL_PREFIX = "url_prefix";
    // 接口地址后缀
    public static final String KEY_URL_PATH = "url_path";
    // 地址
    private static final String KEY_URL = "url";

    // targetData
    private static final String KEY_ACTIONDATASOURCEID = "actiondatasourceid";
    private static final String KEY_ACTIONID = "actionid";
    private static final String KEY_ACTIONNUMBER = "actionnumber";
    private static final String KEY_ACTIONNAME = "actionname";
    private static final String KEY_ACTIONTYPE = "actiontype";
    private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
    private static final String KEY_ACTION_BASETYPE = "action_basetype";
    private static final String KEY_ACTION_BASEDATA = "action_basedata";

    //param
    private static final String KEY_NUMBER = "number";
    /**
     * Keys of each parameter object in the saved config, shared by the writer (buildApiTargetData)
     * and the readers (the handle*View and handle*Edit methods).
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_PARENTID = "parentId";
    private static final String KEY_PARAMTYPE = "paramType";
    private static final String KEY_PARAMVALUE = "paramValue";
    private static final String KEY_PARAMNAME = "paramName";
    private static final String KEY_PARAMDESC = "paramDesc";

    //model
    //请求体参数名称 体参
    private static final String KEY_REQ_B_PARAM_NAME = "req_b_param_name";
    //请求体参数类型
    private static final String KEY_REQ_B_PARAM_TYPE = "req_b_param_type";
    //请求体参数是否为数组
    private static final String KEY_REQ_B_PARAM_IS_ARRAY = "req_b_param_is_array";
    //请求体参数是否必填
    private static final String KEY_REQ_B_PARAM_REQUIRED = "req_b_param_required";
    //请求头参数 头参
    private static final String KEY_REQ_H_PARAM_VALUE = "req_h_param_value";
    /**
     * Column keys of the header, body and URL parameter entries on the form and on the API record.
     */
    private static final String KEY_REQ_H_PARAM_DESC = "req_h_param_desc";
    private static final String KEY_REQ_H_PARAM_NAME = "req_h_param_name";
    private static final String KEY_REQ_B_PARAM_VALUE = "req_b_param_value";
    private static final String KEY_REQ_B_PARAM_DESC = "req_b_param_desc";

    /**
     * Extra keys of the saved config: body rows store isArray and required, and the API config
     * stores targetId.
     */
    private static final String KEY_TARGETTYPE = "targetType";
    private static final String KEY_TARGETID = "targetId";
    private static final String KEY_ISARRAY = "isArray";
    private static final String KEY_REQUIRED = "required";
    private static final String KEY_URL_PARAM_NAME = "url_param_name";
    //请求URL参数值
    private static final String KEY_URL_PARAM_VALUE = "url_param_value";
    private static final String KEY_URL_PARAM_DESC = "url_param_desc";


    /**
     * Resource project passed to ResManager when loading localized text.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    // 目标APIC的表单
    private static final String KEM_TARGET_TABLE = "kem_target_table";
    //web接口配置ID
    private static final String FORM_ISC_APIC_WEBAPI = "isc_apic_webapi";

    /**
     * Does nothing if no target API is selected. Any exception is shown on the view as an error
     * message instead of being thrown.
     */
    public static void initWebApiData(IFormView view, Object config) {
        try {
            // 初始化targetConfig数据
            IDataModel model = view.getModel();
            DynamicObject targetApi = (DynamicObject)model.getValue(KEY_TARGETAPI);
            if (null == targetApi) {
                return;
            }

            // The config's toString is parsed as a JSON object. A null config gives an empty map,
            // so the edit path finds no saved values and the view path returns early.
            Map<String, Object> map = config == null ? Collections.emptyMap() : JacksonUtil.readValue(config.toString(), new TypeReference<Map<String, Object>>() {
            });
            // 查询AP接口信息
            DynamicObject api = BusinessDataServiceHelper.loadSingle(targetApi.get(KEY_ID), FORM_ISC_APIC_WEBAPI);

            // Edit mode starts from the API definition's rows and fills in saved values. View mode
            // rebuilds the rows from the saved config alone.
            boolean isEdit = KEM_TARGET_TABLE.equals(view.getParentView().getEntityId());
            if (isEdit) {
                handleQueryStringEdit(view, model, map, api);
                handleHeaderEdit(view, model, map, api);
                handleBodyEdit(view, model, map, api);
            } else {
                // With nothing saved there is nothing to show, so even the API address and the
                // script fields below are left unset.
                if (map.isEmpty()) {
                    return;
                }
                // 配置值
                model.setValue(KEY_METHOD, map.get(KEY_METHOD));
                model.setValue(KEY_URL_PREFIX, map.get(KEY_URL_PREFIX));
                model.setValue(KEY_URL_PATH, map.get(KEY_URL_PATH));
                //填充queryString
                handleQueryStringView(model, map);
                //填充请求头
                handleHeaderView(model, map);
                //填充请求体
                handleBodyView(model, map);
            }

            // 填充值
            model.setValue(KEY_URL_PREFIX, api.get(KEY_URL_PREFIX));
            // These API record values overwrite the prefix, path and method that view mode copied
            // from the config, so the form always shows the API's current address.
            model.setValue(KEY_URL_PATH, api.get(KEY_URL_PATH));
            model.setValue(KEY_METHOD, api.get(KEY_METHOD));
            // Assertion and script text, with their remarks, go back into the same four fields
            // that buildApiTargetData reads them from.
            model.setValue("success_d_tag", map.get(KEY_ASSERTION));
            model.setValue("success_d", map.get("assertion_remark"));
            model.setValue("script_t_tag", map.get(KEY_SCRIPT));
            model.setValue("script_t", map.get("script_remark"));
            model.updateCache();

        } catch (Exception e) {
            FormOpener.showErrorMessage(view, e);
        }
    }

    /**
     * Copies saved body parameters into the body entry, keeping each row's saved Id and parent id
     * so the tree links between rows survive.
     */
    private static void handleBodyView(IDataModel model, Map<String, Object> map) {
        // An absent body key gives an empty list and leaves the entry untouched; the cast assumes
        // the parsed value is a list of maps.
        List<Map<String, Object>> bodyList = (List<Map<String, Object>>) map.getOrDefault(KEY_BODY, Collections.emptyList());
        if (!bodyList.isEmpty()) {
            DynamicObjectCollection bodies = model.getEntryEntity(KEY_WEB_REQ_BODY);
            // Existing rows are cleared only when there is saved data to replace them, so an empty
            // list keeps whatever the entry held.
            bodies.clear();
            for (Map<String, Object> objectMap : bodyList) {
                DynamicObject row = bodies.addNew();
                row.set(PID, objectMap.get(KEY_PARENTID));
                row.set(KEY_ID, objectMap.get(KEY_ID));
                row.set(KEY_REQ_B_PARAM_NAME, objectMap.get(KEY_PARAMNAME));
                row.set(KEY_REQ_B_PARAM_TYPE, objectMap.get(KEY_PARAMTYPE));
                row.set(KEY_REQ_B_PARAM_VALUE, objectMap.get(KEY_PARAMVALUE));
                row.set(KEY_REQ_B_PARAM_DESC, objectMap.get(KEY_PARAMDESC));
                row.set(KEY_REQ_B_PARAM_IS_ARRAY, objectMap.get(KEY_ISARRAY));
                row.set(KEY_REQ_B_PARAM_REQUIRED, objectMap.get(KEY_REQUIRED));
            }
        }
    }

    /**
     * Same pattern as handleBodyView for headers, but headers keep only name, value and
     * description and no ids.
     */
    private static void handleHeaderView(IDataModel model, Map<String, Object> map) {
        List<Map<String, Object>> headerList = (List<Map<String, Object>>) map.getOrDefault(KEY_HEADER, Collections.emptyList());
        if (!headerList.isEmpty()) {
            DynamicObjectCollection headers = model.getEntryEntity(KEY_WEB_REQ_HEADER);
            headers.clear();
            for (Map<String, Object> objectMap : headerList) {
                DynamicObject row = headers.addNew();
                row.set(KEY_REQ_H_PARAM_NAME, objectMap.get(KEY_PARAMNAME));
                row.set(KEY_REQ_H_PARAM_VALUE, objectMap.get(KEY_PARAMVALUE));
                row.set(KEY_REQ_H_PARAM_DESC, objectMap.get(KEY_PARAMDESC));
            }
        }
    }

    /**
     * Same pattern for URL query parameters, mapping paramName, paramValue and paramDesc onto the
     * URL entry columns.
     */
    private static void handleQueryStringView(IDataModel model, Map<String, Object> map) {
        List<Map<String, Object>> urlParamsList = (List<Map<String, Object>>) map.getOrDefault(KEY_QUERYSTRING, Collections.emptyList());
        if (!urlParamsList.isEmpty()) {
            DynamicObjectCollection urlParams = model.getEntryEntity(KEY_WEB_URL_PARAMS);
            urlParams.clear();
            for (Map<String, Object> objectMap : urlParamsList) {
                DynamicObject row = urlParams.addNew();
                row.set(KEY_URL_PARAM_NAME, objectMap.get(KEY_PARAMNAME));
                row.set(KEY_URL_PARAM_VALUE, objectMap.get(KEY_PARAMVALUE));
                row.set(KEY_URL_PARAM_DESC, objectMap.get(KEY_PARAMDESC));
            }
        }
    }

    /**
     * Rebuilds the body entry from the API definition's body rows and fills values saved in the
     * config. Rows whose names are not in the config are highlighted so the user can see new
     * parameters.
     */
    private static void handleBodyEdit(IFormView view, IDataModel model, Map<String, Object> map, DynamicObject api) {
        DynamicObjectCollection bodyEntry = api.getDynamicObjectCollection(KEY_WEB_REQ_BODY);
        if (!CollectionUtils.isEmpty(bodyEntry)) {
            List<Map<String, Object>> bodyList = (List<Map<String, Object>>) map.getOrDefault(KEY_BODY, Collections.emptyList());
            // pidMap groups saved values by saved parent id, then by parameter name, and holds the
            // saved Id with each value. A later duplicate name under the same parent replaces the
            // earlier one.
            Map<Long, Map<String, Pair<Long, Object>>> pidMap = new HashMap<>(bodyList.size());
            for (Map<String, Object> body : bodyList) {
                long parentId = D.l(body.get(KEY_PARENTID));
                Map<String, Pair<Long, Object>> paramMap = pidMap.computeIfAbsent(parentId, k -> new HashMap<>(8));
                paramMap.put(D.s(body.get(KEY_PARAMNAME)), new Pair<>(D.l(body.get(KEY_ID)), body.get(KEY_PARAMVALUE)));
            }
            // pidDoMap groups the API's body rows by their pid, so the recursion can fetch the
            // children of any API row by that row's Id.
            Map<Long, List<DynamicObject>> pidDoMap = new HashMap<>(bodyEntry.size());
            for (DynamicObject row : bodyEntry) {
                Long pid = row.getLong(PID);
                List<DynamicObject> doList = pidDoMap.computeIfAbsent(pid, k -> new ArrayList<>(8));
                doList.add(row);
            }
            Set<Integer> newIndexSet = new HashSet<>();
            // Both trees are walked from the root key 0. Newly added row indexes are collected in
            // newIndexSet during the walk.
            setParamValue(model, 0L, pidDoMap, 0L, pidMap, 0L, newIndexSet);
            if (!newIndexSet.isEmpty()) {
                // All collected rows are coloured in one call after the walk, since their indexes
                // are only known once every row exists.
                EntryGrid grid = view.getControl(KEY_WEB_REQ_BODY);
                int[] rowIndexes = newIndexSet.stream().mapToInt(Integer::intValue).toArray();
                grid.setRowBackcolor("#eff3fd", rowIndexes);
            }
            // 刷新
            view.updateView(KEY_WEB_REQ_BODY);
        }
    }

    /**
     * Adds a form row for each API header with no fixed value and fills the value saved under the
     * same name. Rows whose name is missing from the config get the highlight colour.
     */
    private static void handleHeaderEdit(IFormView view, IDataModel model, Map<String, Object> map, DynamicObject api) {
        DynamicObjectCollection headers = api.getDynamicObjectCollection(KEY_WEB_REQ_HEADER);
        if (!CollectionUtils.isEmpty(headers)) {
            List<Map<String, Object>> headerList = (List<Map<String, Object>>) map.getOrDefault(KEY_HEADER, Collections.emptyList());
            // Saved headers keyed by name. A duplicate name keeps the last value.
            Map<String, Object> dataMap = new HashMap<>(headerList.size());
            for (Map<String, Object> objectMap : headerList) {
                dataMap.put(D.s(objectMap.get(KEY_PARAMNAME)), objectMap.get(KEY_PARAMVALUE));
            }
            EntryGrid grid = view.getControl(KEY_WEB_REQ_HEADER);
            for (DynamicObject header : headers) {
                // A header that already has a value on the API record is fixed and is not shown
                // for input.
                if (!ObjectUtils.isEmpty(header.get(KEY_REQ_H_PARAM_VALUE))) {
                    continue;
                }
                int rowIndex = model.createNewEntryRow(KEY_WEB_REQ_HEADER);
                model.setValue(KEY_REQ_H_PARAM_NAME, header.get(KEY_REQ_H_PARAM_NAME), rowIndex);
                model.setValue(KEY_REQ_H_PARAM_VALUE, dataMap.get(header.getString(KEY_REQ_H_PARAM_NAME)), rowIndex);
                model.setValue(KEY_REQ_H_PARAM_DESC, header.get(KEY_REQ_H_PARAM_DESC), rowIndex);
                // containsKey tells a header saved with a null value apart from one never saved,
                // so only unsaved names are highlighted.
                if (!dataMap.containsKey(header.getString(KEY_REQ_H_PARAM_NAME))) {
                    grid.setRowBackcolor("#eff3fd", new int[] {rowIndex});
                }
            }
            // 刷新
            view.updateView(KEY_WEB_REQ_HEADER);
        }
    }

    /**
     * Same merge as handleHeaderEdit, applied to URL query parameters.
     */
    private static void handleQueryStringEdit(IFormView view, IDataModel model, Map<String, Object> map, DynamicObject api) {
        //填充url参数
        DynamicObjectCollection urlParams = api.getDynamicObjectCollection(KEY_WEB_URL_PARAMS);
        if (!CollectionUtils.isEmpty(urlParams)) {
            List<Map<String, Object>> paramList = (List<Map<String, Object>>) map.getOrDefault(KEY_QUERYSTRING, Collections.emptyList());
            Map<String, Object> dataMap = new HashMap<>(paramList.size());
            for (Map<String, Object> objectMap : paramList) {
                dataMap.put(D.s(objectMap.get(KEY_PARAMNAME)), objectMap.get(KEY_PARAMVALUE));
            }
            EntryGrid grid = view.getControl(KEY_WEB_URL_PARAMS);
            for (DynamicObject url : urlParams) {
                // 默认是固定值
                if (!ObjectUtils.isEmpty(url.get(KEY_URL_PARAM_VALUE))) {
                    // URL parameters with a value on the API record are fixed and get no form row.
                    continue;
                }
                int rowIndex = model.createNewEntryRow(KEY_WEB_URL_PARAMS);
                model.setValue(KEY_URL_PARAM_NAME, url.get(KEY_URL_PARAM_NAME), rowIndex);
                model.setValue(KEY_URL_PARAM_VALUE, dataMap.get(url.getString(KEY_URL_PARAM_NAME)), rowIndex);
                model.setValue(KEY_URL_PARAM_DESC, url.get(KEY_URL_PARAM_DESC), rowIndex);
                // Example: the API defines page and size, and the config saved only page. Both
                // rows are added, page gets its saved value, and size is highlighted.
                if (!dataMap.containsKey(url.getString(KEY_URL_PARAM_NAME))) {
                    grid.setRowBackcolor("#eff3fd", new int[] {rowIndex});
                }
            }
            // 刷新
            view.updateView(KEY_WEB_URL_PARAMS);
        }
    }

    /**
     * Walks one level of the API body tree and recurses per row. doPid selects API children,
     * mapPid selects the saved sibling group, and pid becomes the parent id of the new form rows.
     * Children are added right after their parent, depth first.
     */
    private static void setParamValue(IDataModel model, long doPid, Map<Long, List<DynamicObject>> pidDoMap,
                                      long mapPid, Map<Long, Map<String, Pair<Long, Object>>> pidMap, long pid,
                                      Set<Integer> newIndexSet) {
        // An API row with no children ends the recursion.
        List<DynamicObject> list = pidDoMap.get(doPid);
        if (CollectionUtil.isEmpty(list)) {
            return;
        }
        // An absent saved group gives an empty map, so every row at this level is treated as new.
        Map<String, Pair<Long, Object>> paramMap = pidMap.getOrDefault(mapPid, Collections.emptyMap());
        for (DynamicObject body : list) {
            // 默认是固定值
            if (!ObjectUtils.isEmpty(body.get(KEY_REQ_B_PARAM_VALUE))) {
                // A fixed-value row is skipped along with its whole subtree, because the recursion
                // below is never reached for it.
                continue;
            }
            // Each new row gets a fresh generated id, which its own children receive as their pid.
            int rowIndex = model.createNewEntryRow(KEY_WEB_REQ_BODY);
            model.setValue(PID, pid, rowIndex);
            long id = ID.genLongId();
            model.setValue("web_req_body.id", id, rowIndex);
            model.setValue(KEY_REQ_B_PARAM_NAME, body.get(KEY_REQ_B_PARAM_NAME), rowIndex);
            model.setValue(KEY_REQ_B_PARAM_TYPE, body.get(KEY_REQ_B_PARAM_TYPE), rowIndex);
            model.setValue(KEY_REQ_B_PARAM_DESC, body.get(KEY_REQ_B_PARAM_DESC), rowIndex);
            model.setValue(KEY_REQ_B_PARAM_IS_ARRAY, body.getBoolean(KEY_REQ_B_PARAM_IS_ARRAY), rowIndex);
            model.setValue(KEY_REQ_B_PARAM_REQUIRED, body.getBoolean(KEY_REQ_B_PARAM_REQUIRED), rowIndex);
            // Saved values are matched by parameter name within the saved parent's group only, so
            // equal names under different parents do not mix.
            Pair<Long, Object> pair = paramMap.get(body.getString(KEY_REQ_B_PARAM_NAME));
            // When the name is unsaved, -1 is passed as the saved parent of the children. Their
            // lookup then normally finds no group, and they are all highlighted.
            long currId = -1L;
            if (pair != null) {
                model.setValue(KEY_REQ_B_PARAM_VALUE, pair.getValue(), rowIndex);
                currId = pair.getKey();
            }
            if (!paramMap.containsKey(body.getString(KEY_REQ_B_PARAM_NAME))) {
                newIndexSet.add(rowIndex);
            }
            // Example: API rows A (Id 10, pid 0) and B (Id 11, pid 10). Saved entries are A (Id
            // 500, parentId 0, value x) and B (Id 501, parentId 500, value y). A gets value x and
            // new id N; the recursive call (10, 500, N) then adds B with pid N and value y.
            setParamValue(model, body.getLong(KEY_ID), pidDoMap, currId, pidMap, id, newIndexSet);
        }
    }

    /**
     * 格式化输出
     *
     * @param data
     * @return
     */
    public static String toJSONString(String data) {
        JsonNode jsonNode = JacksonUtil.readTree(data);
        return JacksonUtil.writeValueAsPrettyString(jsonNode);
    }

    /**
     * Parses the text as a TargetInput and pretty-prints only the originalData entry of its data
     * map.
     */
    public static String toInputJSONString(String data) {
        TargetInput targetInput = JacksonUtil.readValue(data, TargetInput.class);
        return JacksonUtil.writeValueAsPrettyString(targetInput.getData().get("originalData"));

    }

    /**
     * 按取值格式设置参数类型并回填编辑器
     * @param value
     * @param view
     */
    public static void buildParamValue(String value, IFormView view) {
        // Defaults to type 1 with the raw value in the constant editor when no marker matches;
        // value must not be null.
        int paramtype = 1;
        String text = "";
        CodeEdit codeEdit = null;
        // Example: "<%a+b%>" gives type 3 and the script editor text "a+b". replace removes every
        // marker, not only the outer ones.
        if (value.startsWith("<%") && value.endsWith("%>")) {
            //脚本
            paramtype = 3;
            // Example: "#{x}" matches the next branch, gets type 2 and sets no editor text.
            text = value.replace("<%", "");
            text = text.replace("%>", "");
            codeEdit = view.getControl(KEY_CODEEDIT_SCRIPT);
            codeEdit.setText(text);
        } else if (value.startsWith("#{") && value.endsWith("}")) {
            //全局变量
            paramtype = 2;
        } else if (value.startsWith("\"") && value.endsWith("\"")) {
            //常量值
            paramtype = 1;
            // Example: "\"abc\"" gives type 1 and the text abc. Every quote is removed, including
            // quotes inside the value.
            text = value.replace("\"", "");
            codeEdit = view.getControl(KEY_CODEEDIT_COM);
            codeEdit.setText(text);
        } else {
            codeEdit = view.getControl(KEY_CODEEDIT_COM);
            codeEdit.setText(value);
        }
        // The type is written last, after the matching editor has its text.
        view.getModel().setValue(KEY_PARAMTYPE, paramtype);
    }

    /**
     * Requires targetData to hold an actionconfig_tag object, which is stored on the row as a JSON
     * string.
     */
    public static void setTargetRow(int index, IFormView subView, JSONObject targetData) {
        // Writes one target's fields into row index of the sub view. Data source and base data are
        // copied as objects; id, number and name are copied as strings.
        subView.getModel().setValue(KEY_ACTIONDATASOURCEID, targetData.get(KEY_ACTIONDATASOURCEID), index);
        subView.getModel().setValue(KEY_ACTIONID, targetData.getString(KEY_ACTIONID), index);
        subView.getModel().setValue(KEY_ACTIONNUMBER, targetData.getString(KEY_ACTIONNUMBER), index);
        subView.getModel().setValue(KEY_ACTIONNAME, targetData.getString(KEY_ACTIONNAME), index);
        subView.getModel().setValue(KEY_ACTIONCONFIG_TAG, targetData.getJSONObject(KEY_ACTIONCONFIG_TAG).toJSONString(), index);
        subView.getModel().setValue(KEY_ACTION_BASETYPE, targetData.get(KEY_ACTION_BASETYPE), index);
        subView.getModel().setValue(KEY_ACTION_BASEDATA, targetData.get(KEY_ACTION_BASEDATA), index);
        subView.getModel().updateCache();
    }

    /**
     *  webApitarget数据构建
     * @param targetData
     * @param model
     */
    public static void buildApiTargetData(JSONObject targetData, IDataModel model) {
        // Reads the target API, data source and the three parameter entries into an
        // actionconfig_tag object. The keys are the ones initWebApiData reads back. A target API
        // must be selected when a data source is.
        JSONObject data = new JSONObject();
        DynamicObject targetapi = (DynamicObject) model.getValue(KEY_TARGETAPI);
        // With no data source selected, the method returns without touching targetData.
        if(model.getValue(KEY_TARGET_DATASOURCE) == null) return;
        DynamicObject dataSource = (DynamicObject) model.getValue(KEY_TARGET_DATASOURCE);
        //参数
        data.put(KEY_TARGETID,targetapi.getString(KEY_ID));
        // The config stores the data source number, while targetData below stores its Id.
        data.put(KEY_ACTIONDATASOURCEID,dataSource.get(KEY_NUMBER));

        // Body rows keep Id and parentId so the tree can be rebuilt later by handleBodyView or
        // handleBodyEdit.
        DynamicObjectCollection bodyRows = model.getEntryEntity(KEY_WEB_REQ_BODY);
        List<JSONObject> bodys = new ArrayList<JSONObject>();
        for (DynamicObject row : bodyRows) {
            JSONObject body = new JSONObject();
            body.put(KEY_ID,row.get(KEY_ID));
            body.put(KEY_PARENTID,row.get(PID));
            body.put(KEY_PARAMNAME,row.get(KEY_REQ_B_PARAM_NAME));
            body.put(KEY_PARAMTYPE,row.get(KEY_REQ_B_PARAM_TYPE));
            body.put(KEY_ISARRAY,row.get(KEY_REQ_B_PARAM_IS_ARRAY));
            body.put(KEY_REQUIRED,row.get(KEY_REQ_B_PARAM_REQUIRED));
            body.put(KEY_PARAMVALUE,row.get(KEY_REQ_B_PARAM_VALUE));
            body.put(KEY_PARAMDESC,row.get(KEY_REQ_B_PARAM_DESC));
            bodys.add(body);
        }
        data.put(KEY_BODY,bodys);

        // Header and URL rows keep only name, value and description, matching what the header and
        // query string handlers restore.
        DynamicObjectCollection headerRows = model.getEntryEntity(KEY_WEB_REQ_HEADER);
        List<JSONObject> headers = new ArrayList<JSONObject>();
        for (DynamicObject row : headerRows) {
            JSONObject header = new JSONObject();
            header.put(KEY_PARAMNAME,row.get(KEY_REQ_H_PARAM_NAME));
            header.put(KEY_PARAMVALUE,row.get(KEY_REQ_H_PARAM_VALUE));
            header.put(KEY_PARAMDESC,row.get(KEY_REQ_H_PARAM_DESC));
            headers.add(header);
        }
        data.put(KEY_HEADER,headers);

        DynamicObjectCollection urlRows = model.getEntryEntity(KEY_WEB_URL_PARAMS);
        List<JSONObject> urls = new ArrayList<JSONObject>();
        for (DynamicObject row : urlRows) {
            JSONObject url = new JSONObject();
            url.put(KEY_PARAMNAME,row.get(KEY_URL_PARAM_NAME));
            url.put(KEY_PARAMVALUE,row.get(KEY_URL_PARAM_VALUE));
            url.put(KEY_PARAMDESC,row.get(KEY_URL_PARAM_DESC));
            urls.add(url);
        }
        data.put(KEY_QUERYSTRING,urls);
        //脚本
        data.put(KEY_SCRIPT,model.getValue("script_t_tag"));
        // The script and assertion text are stored with their remarks under the keys
        // initWebApiData uses to refill the same four fields.
        data.put("script_remark",model.getValue("script_t"));
        data.put(KEY_ASSERTION,model.getValue("success_d_tag"));
        data.put("assertion_remark",model.getValue("success_d"));


        // The config object is stored in targetData unserialized; setTargetRow later turns it into
        // a JSON string for the row.
        targetData.put(KEY_ACTIONCONFIG_TAG,data);
        // targetData gets the data source's Id, while the config above holds its number.
        targetData.put(KEY_ACTIONDATASOURCEID,dataSource.get(KEY_ID));
        targetData.put(KEY_ACTIONID,targetapi.getString(KEY_ID));
        targetData.put(KEY_ACTIONNUMBER,targetapi.getString(KEY_NUMBER));
        targetData.put(KEY_ACTIONNAME,targetapi.getString(KEY_NAME));
        // The base type is the entity type name of the selected API record, stored next to the
        // record itself.
        targetData.put(KEY_ACTION_BASETYPE,targetapi.getDynamicObjectType().getName());
        targetData.put(KEY_ACTION_BASEDATA,targetapi);

    }

    /**
     * 消息target数据的构建
     * @param targetData
     * @param model
     */
    public static void buildMsgTargetData(JSONObject targetData, IDataModel model) {
        // Copies the message settings into actionconfig_tag, and names the action after the
        // selected channel.
        JSONObject data = new JSONObject();
        data.put("msg_channel",model.getValue("msg_channel"));
        data.put("open_msg",model.getValue("open_msg"));
        data.put("msg_user_type",model.getValue("msg_user_type"));
        // msg_user is a multi-select collection. It is stored as the list of ids of each row's
        // fbasedataid, or as an empty string when unset.
        DynamicObjectCollection collection = (DynamicObjectCollection) model.getValue("msg_user");
        data.put("msg_user",model.getValue("msg_user") == null ? "" : collection.stream().map(i -> i.getDynamicObject("fbasedataid").get("id")).collect(Collectors.toList()));
        data.put("param_user",model.getValue("param_user"));
        data.put("msg_user_ext",model.getValue("msg_user_ext_detail"));
        data.put("param_user_ext",model.getValue("param_user_ext"));
        data.put("msg_title",model.getValue("msg_title"));
        data.put("msg_content",model.getValue("msg_content"));
        targetData.put(KEY_ACTIONCONFIG_TAG,data);
        // The action name is the localized name the message center service lists for the selected
        // channel among its enabled channels.
        Map<String, Object> channels = ((IMessageCenterService) ServiceFactory.getService(IMessageCenterService.class)).getEnableChannel();
        targetData.put(KEY_ACTIONNAME, ((OrmLocaleValue)channels.get(model.getValue("msg_channel"))).getLocaleValue());
    }

    /**
     * 脚本target数据构建
     * @param targetData
     * @param model
     */
    public static void buildScriptTargetData(JSONObject targetData, IDataModel model) {
        // Stores the remark and script, then names the action after the remark or, when the remark
        // is empty, after a localized default label.
        JSONObject data = new JSONObject();
        Object remark = model.getValue("remark");
        data.put("remark",remark);
        data.put("script",model.getValue("script_tag"));
        targetData.put(KEY_ACTIONCONFIG_TAG,data);
        String actionName = ResManager.loadKDString("脚本服务", "KemParamsBuildUtil_1", ISC_KEM_FORMPLUGIN);
        if (!ObjectUtil.isEmpty(remark)) {
            actionName = remark.toString();
            // Remarks longer than 50 characters are cut to their first 50. Example: a 60-character
            // remark keeps characters 0 to 49, and a 50-character remark is unchanged.
            if(actionName.length() > 49){
                actionName = actionName.substring(0, 50);
            }
        }
        targetData.put(KEY_ACTIONNAME,actionName);
    }

    /**
     * 系统流程实体参数录入
     * @param targetData
     * @param model
     */
    public static void buildiscSfTargetData(JSONObject targetData, IDataModel model) {
        // A service flow must be selected, since its Id and name are read without a null check.
        JSONObject data = new JSONObject();
        DynamicObject flow = (DynamicObject) model.getValue("service_flow");
        data.put("service_flow",flow.get("Id"));
        data.put("script",model.getValue("script_tag"));
        data.put("script_remark",model.getValue("script"));
        data.put("no_proc_inst",model.getValue("no_proc_inst"));
        data.put("asyn",model.getValue("asyn"));
        data.put("disable_trace",model.getValue("disable_trace"));

        List<JSONObject> paramEntrys = new ArrayList<JSONObject>();
        DynamicObjectCollection paramEntry = model.getEntryEntity("param_entry");
        // Each parameter row is stored with Id and parentId like body rows. Values are taken as
        // strings, so is_array is stored as a string too.
        for (DynamicObject row : paramEntry) {
            JSONObject param = new JSONObject();
            param.put(KEY_ID,row.get(KEY_ID));
            param.put(KEY_PARENTID,row.get(PID));
            param.put(KEY_PARAMNAME,row.getString("var_name"));
            param.put("var_category",row.getString("var_category"));
            param.put(KEY_PARAMTYPE,row.getString("var_type"));
            param.put("var_desc",row.getString("var_desc"));
            param.put(KEY_ISARRAY,row.getString("is_array"));
            param.put(KEY_PARAMVALUE,row.getString("var_value"));
            paramEntrys.add(param);
        }
        data.put("paramEntry",paramEntrys);
        // The flow record itself becomes the base data, with its entity type name as the base
        // type.
        targetData.put(KEY_ACTIONCONFIG_TAG,data);
        targetData.put(KEY_ACTIONNAME,flow.getString(KEY_NAME));
        targetData.put(KEY_ACTION_BASETYPE,flow.getDynamicObjectType().getName());
        targetData.put(KEY_ACTION_BASEDATA,flow);



    }

    /**
     * webhook数据构建
     * @param index
     * @param targetView
     * @param subView
     * @return
     */
    public static JSONObject setWebHookTargetData(int index, IFormView targetView, IFormView subView) {
        // Returns null and changes no row when the index is negative or there is no target view.
        if(index < 0 || targetView == null) return null;
        JSONObject data = new JSONObject();
        // The webhook URL is stored under both url and webhookurl.
        data.put(KEY_URL,targetView.getModel().getValue("webhookurl"));
        data.put("webhookurl",targetView.getModel().getValue("webhookurl"));
        data.put("webhookname",targetView.getModel().getValue("webhookname"));
        // The target type is the number of the action type selected on that row of the sub view.
        data.put(KEY_TARGETTYPE,((DynamicObject)subView.getModel().getValue(KEY_ACTIONTYPE,index)).get(KEY_NUMBER));
        //服务配置中存储的actionname
        subView.getModel().setValue(KEY_ACTIONNAME,data.get(KEY_URL),index);
        // The action name becomes the webhook URL, and the config is stored on the row as a JSON
        // string.
        subView.getModel().setValue(KEY_ACTIONCONFIG_TAG,data.toJSONString(),index);
        subView.getModel().updateCache();
        return data;
    }

    /**
     * fastjson's JSONObject implements Map, so the parsed object is returned as the map.
     */
    public static Map<String, Object> jsonToMap(String str){
        return JSON.parseObject(str);
    }

    /**
     * Parses text in the form "{a=1, b=2}" into an ordered map a -> "1", b -> "2". The first and
     * last characters are dropped without checking. "{}" gives an empty map and "{a=}" gives
     * a -> "". Every comma-separated part must contain '='. A value holding ',' is split apart, and
     * text after a second '=' is dropped.
     */
    public static Map<String, String> mapStringToMap(String str) {
        //还原参数mapString
        str = str.substring(1,str.length() - 1);
        // "".split(",") yields one empty part with no '=', which would fail on index 1 below, so
        // empty content is special-cased.
        String[] strs = str.isEmpty() ? new String[0] : str.split(",");
        Map<String, String> map = new LinkedHashMap<String, String>(strs.length);

        for (String string : strs) {
            String key = string.split("=")[0];
            // The limit -1 keeps a trailing empty part, so "a=" splits into a and an empty value
            // instead of one element.
            String value = string.split("=", -1)[1];
            map.put(key.trim(), value.trim());
        }
        return map;
    }

    /**
     * 编辑时清空新增、减少的值
     * @param view
     */
    public static void clearData(IFormView view) {
        // Empties the URL, body and header entries and the API script editor, and resets the
        // method, path, assertion and script fields to null.
        IDataModel model = view.getModel();
        model.deleteEntryData(KEY_WEB_URL_PARAMS);
        model.deleteEntryData(KEY_WEB_REQ_BODY);
        model.deleteEntryData(KEY_WEB_REQ_HEADER);
        // The API script lives in a code editor control, so it is cleared through the view rather
        // than the model.
        CodeEdit Edit = view.getControl(KEY_CODEEDITAP);
        Edit.setText(null);
        model.setValue(KEY_HTTPMETHOD,null);
        model.setValue(KEY_URL_PATH,null);
        model.setValue(KEY_METHOD,null);
        model.setValue("success_d_tag",null);
        model.setValue("success_d",null);
        model.setValue("script_t_tag",null);
        model.setValue("script_t",null);
    }
}
