/*
 * Edits a WebApi target for an event subscription: the chosen target API, a data source, the URL
 * prefix derived from it, body, header and URL parameter grids, and trigger and success scripts.
 * Opening custom params seed the API, data source and saved parameter config, and
 * KemParamsBuildUtil fills the grids from them. Grid value cells and the two script buttons open
 * modal child forms, and closedCallBack writes their results back, using the callback id to tell
 * which field or script was edited. The data-source picker is filtered to data sources whose link
 * type resolves to a WebApi connection factory. The event id handed to child forms is read from
 * the parent view chain, whose entity id also decides whether the form is read-only.
 */
package kd.isc.kem.form.plugin.sub.target;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.CodeEditListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.form.util.FormOpener;
import kd.isc.kem.form.util.KemParamsBuildUtil;

public class KemSubTargetApiFormPlugin extends AbstractFormPlugin implements CellClickListener, CodeEditListener, TreeNodeClickListener, BeforeF7SelectListener {

    /**
     * Id字段
     */
    private static final String ID = "Id";

    /**
     * 按钮-展开
     */
    private static final String BTN_OPEN = "open";

    /**
     * 按钮-收起
     */
    private static final String BTN_CLOSE = "close";

    /**
     * 按钮-回写
     */
    private static final String BTN_WRITE_BACK = "write_back";

    /**
     * 按钮-设置触发脚本
     */
    private static final String BTN_SCRIPT_P = "btn_script_p";

    /**
     * 按钮-设置成功脚本
     */
    private static final String BTN_SCRIPT_D = "btn_script_d";

    private static final String KEY_API_SCRIPT = "api_script"; // 折叠面板

    //目标api
    private static final String KEY_TARGETAPI = "targetapi";

    //目标数据源
    private static final String KEY_TARGET_DATASOURCE = "target_datasource";
    
    //webapi header参数
    private static final String KEY_WEB_REQ_HEADER = "web_req_header";
    //webapi url参数
    private static final String KEY_WEB_URL_PARAMS = "web_url_params";

    /**
     * webapi url数据
     */
    private static final String KEY_URL_PARAM_VALUE = "url_param_value"; // url参数值
    private static final String KEY_URL_PARAM_NAME = "url_param_name"; // url参数名
    /**
     * webapi body与header数据
     */
    private static final String KEY_REQ_B_PARAM_VALUE = "req_b_param_value"; // body参数值
    private static final String KEY_REQ_B_PARAM_NAME = "req_b_param_name"; // body参数名
    private static final String KEY_REQ_H_PARAM_VALUE = "req_h_param_value"; // header 参数值
    private static final String KEY_REQ_H_PARAM_NAME = "req_h_param_name"; // header 参数名
    
    //webapi body参数
    private static final String KEY_WEB_REQ_BODY = "web_req_body";

    private static final String KEY_PARAMTYPE = "paramtype";
    private static final String KEY_TYPE = "type";
    private static final String KEY_EVENTID = "eventid";  //事件id
    private static final String KEY_CODEEDITAP = "codeeditap";
    private static final String KEY_SCRIPT = "script"; //脚本
    private static final String KEY_SCRIPT_TREE = "script_tree"; //脚本树

    private static final String KEY_ACTIONID = "actionid";
    public static final String KEY_SCRIPT_T = "script_t"; // 触发脚本说明
    public static final String KEY_SCRIPT_T_TAG = "script_t_tag"; // 触发脚本
    public static final String KEY_SUCCESS_D = "success_d"; // 成功脚本说明
    public static final String KEY_SUCCESS_D_TAG = "success_d_tag"; // 成功脚本

    private static final String KEY_URL_PREFIX = "url_prefix";
    private static final String KEY_REMARK = "remark";  //说明
    private static final String KEY_ACTIONDATASOURCEID = "actiondatasourceid";
    private static final String KEY_BODY = "body";  //body
    private static final String KEY_HEADER = "header";  //header
    private static final String KEY_QUERYSTRING = "queryString";  //queryString

    /**
     * Custom param holding the saved parameter configuration passed to
     * KemParamsBuildUtil.initWebApiData when the form opens.
     */
    private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
    private static final String KEY_TARGET_ENTRY = "target_entry";
    private static final String KEY_PARAVALUE = "paravalue";

    /**
     * Child form used to set a single parameter value; its callback id is the clicked field key.
     */
    private static final String FORM_KEM_PARAMS_VALUE = "kem_params_value";
    /**
     * Child form used to edit the trigger or success script; its callback id is the button key.
     */
    private static final String FORM_KEM_SCRIPT_TAN = "kem_script_tan";
    private static final String FORM_ISC_APIC_WEBAPI = "isc_apic_webapi";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OPEN, BTN_CLOSE,BTN_SCRIPT_P, BTN_SCRIPT_D);
        // One listener serves all three grids; cellClick tells them apart by field key, not by
        // grid.
        EntryGrid body = this.getView().getControl(KEY_WEB_REQ_BODY);
        body.addCellClickListener(this);
        EntryGrid url = this.getView().getControl(KEY_WEB_URL_PARAMS);
        url.addCellClickListener(this);
        EntryGrid header = this.getView().getControl(KEY_WEB_REQ_HEADER);
        header.addCellClickListener(this);
        CodeEdit edit = this.getControl(KEY_CODEEDITAP);
        edit.addCustomHintsListerner(this);

        this.addClickListeners(BTN_WRITE_BACK);
        TreeView treeView = this.getControl(KEY_SCRIPT_TREE);
        treeView.addTreeNodeClickListener(this);
        BasedataEdit dataSourceEdit = this.getControl(KEY_TARGET_DATASOURCE);
        // Lets beforeF7Select narrow the data-source list to WebApi sources.
        dataSourceEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (BTN_OPEN.equals(control.getKey())) {
            // Expand shows the close button and the api_script panel and hides itself; the close
            // branch below reverses both.
            this.getView().setVisible(Boolean.TRUE,new String[]{"close",KEY_API_SCRIPT});
            this.getView().setVisible(Boolean.FALSE,new String[]{"open"});
        } else if (BTN_CLOSE.equals(control.getKey())) {
            this.getView().setVisible(Boolean.FALSE,new String[]{"close",KEY_API_SCRIPT});
            this.getView().setVisible(Boolean.TRUE,new String[]{"open"});
        }else if (BTN_SCRIPT_P.equals(control.getKey()) || BTN_SCRIPT_D.equals(control.getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_KEM_SCRIPT_TAN);
            // Using the button key as callback id lets closedCallBack route the result to the
            // trigger fields or the success fields.
            showParameter.setCloseCallBack( new CloseCallBack(this,control.getKey()));//回调标识为按钮key
            showParameter.getOpenStyle().setShowType(ShowType.Modal);//模态弹出
            showParameter.setCustomParam(KEY_EVENTID,getEventId());
            showParameter.setCustomParam(KEY_TYPE,control.getKey());
            // The current remark and script are passed in so the editor opens with existing
            // values: btn_script_p reads script_t and script_t_tag, the other button reads
            // success_d and success_d_tag.
            showParameter.setCustomParam(KEY_REMARK,control.getKey().equals(BTN_SCRIPT_P) ? this.getModel().getValue(KEY_SCRIPT_T):this.getModel().getValue(KEY_SUCCESS_D));
            showParameter.setCustomParam(KEY_SCRIPT,control.getKey().equals(BTN_SCRIPT_P) ? this.getModel().getValue(KEY_SCRIPT_T_TAG):this.getModel().getValue(KEY_SUCCESS_D_TAG));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if(e.getProperty().getName().equals(KEY_TARGETAPI)){
            //组织api脚本下面参数信息
            KemParamsBuildUtil.clearData(this.getView());
            baseDataBuildByApi(null);


        }else if(e.getProperty().getName().equals(KEY_TARGET_DATASOURCE)){
            String urlPrefix = null;
            DynamicObject value = (DynamicObject) this.getModel().getValue(KEY_TARGET_DATASOURCE);
            // A cleared data source sets url_prefix to null instead of leaving the old prefix.
            if(value != null){
                urlPrefix = getUrlPrefix(value);
            }
            this.getModel().setValue(KEY_URL_PREFIX, urlPrefix);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> actionData = showParameter.getCustomParams();
        // The seed values are applied only when the opener passed custom params; otherwise the
        // grids are not built here.
        if(null != actionData && actionData.size() >0 ){
            this.getModel().setValue(KEY_TARGETAPI,actionData.get(KEY_ACTIONID));
            this.getModel().setValue(KEY_TARGET_DATASOURCE,actionData.get(KEY_ACTIONDATASOURCEID));
            baseDataBuildByApi(actionData.get(KEY_ACTIONCONFIG_TAG)); // 构建参数信息
        }
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Under any of these five parent entities the form is read-only: listed panels are
        // disabled and the script buttons are hidden.
        if(null != this.getView().getParentView() && (this.getView().getParentView().getEntityId().equals("kem_subscribe_inh")
         || this.getView().getParentView().getEntityId().equals("kem_subscribe") || this.getView().getParentView().getEntityId().equals("kem_log_detail")
         || this.getView().getParentView().getEntityId().equals("kem_subscribe_src") || this.getView().getParentView().getEntityId().equals("kem_subscribe_src_inh"))){
            this.getView().setEnable(Boolean.FALSE,new String[]{"flexpanelap7","flexpanelap4","flexpanelap9","fieldsetpanelap","flexpanelap23"
                    ,"flexpanelap22","flexpanelap1"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"btn_script_p","btn_script_d"});
        }

        Tab tab = this.getControl("tabap");
        // The form always opens on the tabpageap tab, whatever tab was last active.
        tab.activeTab("tabpageap");
    }

    @Override
    public void cellClick(CellClickEvent evt) {
        String field = evt.getFieldKey();


        // The type passed to the value form is 1 when the parent exists and is not
        // kem_target_table, and 0 when there is no parent or the parent is kem_target_table;
        // opened inside kem_subscribe it is 1.
        if(null != this.getView().getParentView() ){
            IFormView view = this.getView().getParentView();
            if(null == view || !view.getEntityId().equals("kem_target_table")){
                // Only the three value columns open the child form; clicks on name columns do
                // nothing.
                if (field.equals(KEY_REQ_B_PARAM_VALUE) || field.equals(KEY_URL_PARAM_VALUE) || field.equals(KEY_REQ_H_PARAM_VALUE)){
                    showTargetParamForm(field,evt.getRow(),1);
                }
                return;
            }
        }
        if (field.equals(KEY_REQ_B_PARAM_VALUE) || field.equals(KEY_URL_PARAM_VALUE) || field.equals(KEY_REQ_H_PARAM_VALUE)){
            showTargetParamForm(field,evt.getRow(),0);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
    }

    /**
     * 监听回调事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // For parameter forms this id is the field key passed as gridId in showTargetParamForm;
        // for the script form it is the button key.
        String actionId = closedCallBackEvent.getActionId();// 参数key
        if(null != closedCallBackEvent.getReturnData()){
            // The returned data is written as text into the current row of the grid that owns the
            // field, so it relies on the clicked row still being current when the modal closes.
            String datas = closedCallBackEvent.getReturnData().toString();
            int index = 0;
            if(KEY_REQ_B_PARAM_VALUE.equals(actionId)){
                index = this.getModel().getEntryCurrentRowIndex(KEY_WEB_REQ_BODY);
                this.getModel().setValue(actionId,datas,index);
            }else if(KEY_URL_PARAM_VALUE.equals(actionId)){
                index = this.getModel().getEntryCurrentRowIndex(KEY_WEB_URL_PARAMS);
                this.getModel().setValue(actionId,datas,index);
            }else if(KEY_REQ_H_PARAM_VALUE.equals(actionId)){
                index = this.getModel().getEntryCurrentRowIndex(KEY_WEB_REQ_HEADER);
                this.getModel().setValue(actionId,datas,index);
            }

            // The script form returns a Map carrying remark and script_tag; the parameter-value
            // ids above never match the button keys checked here, so each result is applied once.
            if(closedCallBackEvent.getReturnData() instanceof Map){
                Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if(BTN_SCRIPT_D.equals(actionId)){
                    this.getModel().setValue(KEY_SUCCESS_D,map.get(KEY_REMARK));
                    this.getModel().setValue(KEY_SUCCESS_D_TAG,map.get("script_tag"));
                }else if(BTN_SCRIPT_P.equals(actionId)){
                    this.getModel().setValue(KEY_SCRIPT_T,map.get(KEY_REMARK));
                    this.getModel().setValue(KEY_SCRIPT_T_TAG,map.get("script_tag"));
                }
            }
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if(KEY_TARGET_DATASOURCE.equals(name)){
            // Two queries: first every connection link of a WebApi type, then the data sources
            // built on those links; their ids become an "in" filter on the picker list.
            List<Long> list = getWebApiLinks();
            List<Long> dataSources = getWebApiDataSources(list);
            QFilter qFilter = new QFilter("id", "in", dataSources);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    /**
     * 获取所有webapi的数据源
     * @param links
     * @return
     */
    private List<Long> getWebApiDataSources(List<Long> links) {
        QFilter dblinkFilter = new QFilter("dblink", "in", links);
        // Only the id column is fetched, converted to Long with D.l.
        DynamicObjectCollection dataSources = QueryServiceHelper.query("isc_data_source", "id", new QFilter[]{dblinkFilter});
        List<Long> dataSourceIds = new ArrayList<>();
        for (DynamicObject dataSource : dataSources) {
            dataSourceIds.add(D.l(dataSource.get("id")));
        }
        return dataSourceIds;
    }

    /**
     * 获取webapi类型的连接
     * @return
     */
    private List<Long> getWebApiLinks() {
        // A null filter array reads every link, and the type is checked in Java below.
        DynamicObjectCollection links = QueryServiceHelper.query("isc_database_link", "id,database_type", (QFilter[]) null);
        List<Long> linkIds = new ArrayList<>();

        for (DynamicObject link : links) {
            String databaseType = link.getString("database_type");
            // The type string resolves to a connection factory; only links whose factory is a
            // WebApiConnectionFactory are kept.
            ConnectionFactory factory = DatabaseType.find(databaseType);
            if (factory instanceof WebApiConnectionFactory) {
                linkIds.add(D.l(link.get("id")));
            }
        }
        return linkIds;
    }

    /**
     * 构造表单基础信息
     * @param o 参数配置
     */
    private void baseDataBuildByApi(Object o) {
        // A null config builds the WebApi grids with no saved values; a saved config restores
        // them.
        KemParamsBuildUtil.initWebApiData(this.getView(),o);
    }

    @Override
    public void customHints(Map<String, Object> word) {
    }


    /**
     * 弹出参数值设置框
     * @param gridId 字段标识
     * @param index  行号
     * @param type   打开方式类型
     */
    private void showTargetParamForm(String gridId, int index,int type) {
        Map<String, Object> params = new HashMap<>();
        // paramtype and lab are always 0; only type varies with the opening context.
        params.put(KEY_PARAMTYPE, 0);
        params.put("lab", 0);
        params.put(KEY_EVENTID, getEventId());
        params.put(KEY_TYPE, type);
        String value = D.s(this.getModel().getValue(gridId,index));
        // An existing value is passed only when non-empty, so the child form opens blank for empty
        // cells.
        if (StringUtil.isNotEmpty(value)) {
            params.put(KEY_PARAVALUE, value);
        }
        // gridId doubles as the callback id, which closedCallBack matches against the three value
        // field keys.
        FormOpener.showForm(this, FORM_KEM_PARAMS_VALUE, "", params, gridId);
    }

    /**
     * @param cn 连接信息
     * @return 返回webApi的访问地址 格式为：http协议://IP:端口
     */
    private String getUrlPrefix(DynamicObject cn) {
        //获取数据源
        DataSource dataSource = DataSource.get(cn.getLong(ID));
        try {
            // The selected basedata's Id locates the data source, whose link config replaces cn;
            // if loading fails the message is shown and null is returned, so url_prefix is
            // cleared.
            cn = ConnectionConfig.getConfig(dataSource.getDbLink());
        } catch (IscBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return null;
        }
        ConnectionFactory factory = DatabaseType.find(cn.getString("database_type"));

        // A link whose type is not WebApi raises a tip, but the prefix is still built from its
        // config below.
        if (!(factory instanceof WebApiConnectionFactory)) {
            this.getView().showTipNotification(ResManager.loadKDString("只允许选择连接类型为WebApi类的数据源", "KemSubTargetApiFormPlugin_0", "isc-kem-formplugin"));
        }

        // The stored key is spelled http_protocal; a missing value defaults to http.
        String httpProtocol = D.s(cn.get("http_protocal"));
        if (httpProtocol == null) {
            httpProtocol = "http";
        }
        return httpProtocol + "://" + cn.getString("server_ip") + ":" + getPort(cn, httpProtocol);
    }

    /**
     * @param cn            连接配置
     * @param httpProtocol 协议
     */
    private int getPort(DynamicObject cn, String httpProtocol) {
        int port = D.i(cn.get("server_port"));
        // A missing or non-positive port falls back to the default: 443 when the protocol is
        // exactly "https" and 80 otherwise, so "HTTPS" gets 80.
        if (port <= 0) {
            if ("https".equals(httpProtocol)) {//https
                port = 443;
            } else {//http
                port = 80;
            }
        }
        return port;
    }
    /**
     * With no parent view the event id is null, and child forms receive null for it.
     */
    private Object getEventId(){
        IFormView view = this.getView().getParentView();
        if(null == view){
            return null;
        }
        // Under a log detail the event is read from its event_name basedata field rather than from
        // eventid.
        if(view.getEntityId().equals("kem_log_detail")){
            if(null != view && null != view.getModel().getValue("event_name")){
                return ((DynamicObject)view.getModel().getValue("event_name")).get("Id");
            }
            return null;
        }else if(view.getEntityId().equals("kem_target_table")){
            // Inside kem_target_table the eventid field is read one level up, from that table's
            // parent view.
            view = view.getParentView();
        }

        // Returns the Id of the eventid basedata, or null when that field is empty.
        if(null != view && null != view.getModel().getValue(KEY_EVENTID)){
            return ((DynamicObject)view.getModel().getValue(KEY_EVENTID)).get(ID);
        }
        return null;
    }
}
