/*
 * Shows the detail of one open-event log record, whose id arrives as the "Id" custom parameter.
 * buildData fills the model from the kem_log_bill row, the matching kem_sub_open push flag and the
 * node logs. It also caches "subid", which itemClick and reExecute later read. From the node logs
 * it keeps the type "1" node output as the event output and shows the most recent type "4" target
 * attempt in the code editors. A "reexecute" operation asks for confirmation, and on "Yes" it
 * retries the target with the stored event output and rebuilds the view. The "sub_open" toolbar
 * item opens the subscription's first target configuration in a modal, read-only form.
 */
package kd.isc.kem.form.plugin.open.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.form.util.KemParamsBuildUtil;

/**
 * The type Kem open log detail plugin.
 */
public class KemOpenLogDetailPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(KemOpenLogDetailPlugin.class);


    private static final String ID = "Id";
    private static final String KEY_LOGID = "logid";
    private static final String KEY_MESSAGE_TAG = "message_tag";
    private static final String KEY_INPUT_TAG = "input_tag";
    private static final String KEY_OUTPUT_TAG = "output_tag";
    private static final String KEY_NODETYPE = "nodetype";

    private static final String KEY_EVENTNAME = "eventname";
    private static final String KEY_EVENTNUMBER = "eventnumber";
    private static final String KEY_SUBNUMBER = "subnumber";
    private static final String KEY_SUBNAME = "subname";
    private static final String KEY_SUBVERSION = "sub_version";
    private static final String KEY_EVENTID = "eventid";
    private static final String KEY_OPDATE = "opdate";
    private static final String KEY_RETRYSEQ = "retryseq";
    private static final String KEY_RETRYTYPE = "retrytype";
    private static final String KEY_COST = "cost";
    private static final String KEY_STATUS = "status";
    private static final String KEY_MSGID = "msgid";
    private static final String KEY_SUBID = "subid";
    private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe";
    private static final String KEY_EVT_OUTPUT_TAG = "evt_output_tag";

    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
    private static final String KEY_ACTIONID = "actionid";
    private static final String KEY_ACTIONNUMBER = "actionnumber";
    private static final String KEY_ACTIONNAME = "actionname";
    private static final String KEY_ACTIONDATASOURCEID = "actiondatasourceid";
    private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
    private static final String FORM_KEM_TARGET_TABLE = "kem_target_table";
    private static final String KEY_ACTIONTYPE = "actiontype";
    private static final String KEY_ACTIONCONFIGFORM = "actionconfigform";
    private static final String KEY_NODEID = "nodeid";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering "toolbarap" is what routes the "sub_open" click to itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // buildData must run before itemClick or reExecute, because it caches the "subid" and
        // event output they read.
        buildData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        // Only sources derived from AbstractOperate carry an operate key; any other source is
        // ignored.
        if (source instanceof AbstractOperate) {
            AbstractOperate operation = (AbstractOperate) source;
            // 获取操作标识
            String operateKey = operation.getOperateKey();
            if ("reexecute".equals(operateKey)) {
                // The operation is not cancelled here. The retry itself runs from confirmCallBack,
                // which matches the callback id "reexecute".
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("您正在重新推送记录，请确认操作无误。",
                                        "KemOpenLogDetailPlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reexecute"));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The cached subid is absent when buildData found no log; in that case the click does
        // nothing.
        if (evt.getItemKey().equals("sub_open") && null != getPageCache().get("subid")) {
            Long id = D.l(getPageCache().get("subid"));
            DynamicObject data = BusinessDataServiceHelper.loadSingle(id, "kem_subscribe");
            // The full subscription record is loaded because openTargetInContainer needs its
            // target_entry collection and event reference.
            openTargetInContainer(data);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        // Both the callback id and the "Yes" result must match; cancelling the dialog leaves the
        // record untouched.
        if (evt.getCallBackId().equals("reexecute") && evt.getResultValue().equals("Yes")) {
            reExecute();
        }
    }

    private void reExecute() {
        Long subId = Long.valueOf(getPageCache().get("subid"));
        // Only subscriptions in status "B" or "F" can be retried. A null result falls through to
        // the "not enabled or deleted" tip.
        DynamicObject sub = QueryServiceHelper.queryOne(FORM_KEM_SUBSCRIBE, "id,target_entry.id",
                new QFilter("id", "=", subId)
                        .and(new QFilter(KEY_STATUS, "in", Arrays.asList("B", "F"))).toArray());
        if (null != sub) {
            long targetId = sub.getLong("target_entry.id");
            // The retry is tied to this log's id, passed in as the "Id" custom parameter; the cast
            // expects a Long.
            Long subInstanceId = (Long) getView().getFormShowParameter().getCustomParam(ID);
            // evt_output_tag holds the type "1" node output that buildData stored. It is
            // deserialized into NodeOutput and replayed to the target.
            NodeOutput sourceNodeOutput = JacksonUtil.readValue(D.s(this.getModel().getValue(KEY_EVT_OUTPUT_TAG)),
                    NodeOutput.class);
            try {
                SubscriberManager.retryTarget(subInstanceId, subId, sourceNodeOutput, targetId, 0);
                this.getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("执行成功。",
                                        "KemLogDetailFormPlugin_6", ISC_KEM_FORMPLUGIN, new Object[0]));
                // Rebuilding after success shows the newest target attempt, since
                // targetDataBuilder picks the latest opdate.
                buildData();
            } catch (Exception e) {
                // A failure in the retry is shown as an error with the stack trace text instead of
                // propagating out of the form.
                FormOpener.showErrorMessage(this.getView(),
                        ResManager.loadKDString("重试失败",
                                "KemLogDetailFormPlugin_24", ISC_KEM_FORMPLUGIN, new Object[0]),
                        ShowStackTraceUtil.getErrorMsg(e));
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("执行失败，该订阅可能未启用或已被删除。",
                            "KemLogDetailFormPlugin_8", ISC_KEM_FORMPLUGIN, new Object[0]));
        }

    }

    private void buildData() {
        DynamicObject log = getLogDataById();
        if (log != null) {
            IDataModel model = getModel();
            // These header fields are copied one to one from the log row into fields with the same
            // keys.
            model.setValue(KEY_MSGID, log.get(KEY_MSGID));
            model.setValue(KEY_STATUS, log.get(KEY_STATUS));
            model.setValue(KEY_EVENTNUMBER, log.get(KEY_EVENTNUMBER));
            model.setValue(KEY_EVENTNAME, log.get(KEY_EVENTNAME));
            model.setValue(KEY_SUBNUMBER, log.get(KEY_SUBNUMBER));
            model.setValue(KEY_SUBNAME, log.get(KEY_SUBNAME));
            model.setValue(KEY_SUBVERSION, log.get(KEY_SUBVERSION));
            // The kem_sub_open row is found through its openeventsubdetl.subid link. If there is
            // none, "push" keeps its value and "sub_openid" is not cached.
            DynamicObject subOpen = QueryServiceHelper.queryOne("kem_sub_open", "id,push", new QFilter(
                    "openeventsubdetl.subid.id", "=", log.get("subid")).toArray());
            if (null != subOpen) {
                model.setValue("push", subOpen.get("push"));
                getPageCache().put("sub_openid", subOpen.get("id").toString());
            }
            getPageCache().put(KEY_SUBID, log.get("subid").toString());
            // Passing a null nodeId selects every node log of this log record.
            DynamicObjectCollection nodeLogs = getNodeLogsByLogId(log.getLong("id"), null);
            List<DynamicObject> targetLogs = new ArrayList<>();
            if (null != nodeLogs && nodeLogs.size() > 0) {
                for (DynamicObject nodeLog : nodeLogs) {
                    // The value is trimmed so that a padded type such as "4 " still matches.
                    String nodeType = nodeLog.getString(KEY_NODETYPE).trim();
                    // Type "4" rows are collected as target attempts and type "1" rows supply the
                    // event output; other types are skipped. If several type "1" rows exist, the
                    // last one iterated wins.
                    if (nodeType.equals("4")) {
                        targetLogs.add(nodeLog);
                    } else if (nodeType.equals("1")) {
                        model.setValue(KEY_EVT_OUTPUT_TAG, nodeLog.get(KEY_OUTPUT_TAG));

                    }
                }
                if (targetLogs.size() > 0) {
                    targetDataBuilder(targetLogs);
                }
            }
        }
    }

    private DynamicObject getLogDataById() {
        if (null != this.getView().getFormShowParameter().getCustomParam(ID)) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType("kem_log_bill");
            // The field list is built from the entity metadata plus the primary key name. The Set
            // drops the key if getAllFields already contains it.
            Set<String> fields = new HashSet<>(type.getAllFields().keySet());
            fields.add(type.getPrimaryKey().getName());
            QFilter filter = new QFilter("id", "=", this.getView().getFormShowParameter().getCustomParam(ID));
            DynamicObjectCollection objects = QueryServiceHelper.query("kem_log_bill", String.join(",", fields),
                    new QFilter[]{filter});
            // An empty result returns null, which makes buildData leave the form blank.
            if (null != objects && objects.size() > 0) {
                return objects.get(0);
            }

        }
        return null;

    }

    private DynamicObjectCollection getNodeLogsByLogId(Long logId, Long nodeId) {
        if (null != logId) {
            QFilter qFilter = new QFilter(KEY_LOGID, "=", logId);
            if (null != nodeId) {
                qFilter.and(new QFilter("nodeid", "=", nodeId));
            }
            MainEntityType type = MetadataServiceHelper.getDataEntityType("kem_nodelog_bill");
            Set<String> fields = new HashSet<>(type.getAllFields().keySet());
            fields.add(type.getPrimaryKey().getName());
            // The three tag fields are added by name so their JSON text is selected; the Set keeps
            // the list free of duplicates.
            fields.add(KEY_MESSAGE_TAG);
            fields.add(KEY_INPUT_TAG);
            fields.add(KEY_OUTPUT_TAG);
            DynamicObjectCollection logs = QueryServiceHelper.query("kem_nodelog_bill", String.join(",", fields),
                    qFilter.toArray());
            // An empty query result returns null rather than an empty collection; buildData checks
            // for that.
            if (null != logs && logs.size() > 0) {
                return logs;
            }

        }
        return null;

    }

    private void targetDataBuilder(List<DynamicObject> targetLogs) {
        // Sorted by opdate, newest first, so the first element is the most recent attempt. For
        // example, attempts at 10:00 and 10:05 show the 10:05 one.
        List<DynamicObject> sortedLogs = targetLogs.stream()
                .sorted(Comparator.comparing(nodeLog -> nodeLog.getDate(KEY_OPDATE), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        DynamicObject data = sortedLogs.get(0);
        // Each editor is set only when its tag has text; otherwise it keeps whatever it showed
        // before.
        if (!ObjectUtils.isEmpty(data.getString(KEY_MESSAGE_TAG))) {
            CodeEdit codeEdit = getControl("codeeditap");
            codeEdit.setText(data.getString(KEY_MESSAGE_TAG));
        }
        if (!ObjectUtils.isEmpty(data.getString(KEY_INPUT_TAG))) {
            CodeEdit codeEdit = getControl("codeinput");
            String text = data.getString(KEY_INPUT_TAG);
            try {
                // If formatting throws, the raw input text is shown instead.
                text = KemParamsBuildUtil.toInputJSONString(data.getString(KEY_INPUT_TAG));
            } catch (Exception ignored) {

            }
            codeEdit.setText(text);
            // The model keeps the raw input while the editor shows the formatted version.
            this.getModel().setValue(KEY_INPUT_TAG, data.getString(KEY_INPUT_TAG));
        }
        if (!ObjectUtils.isEmpty(data.getString(KEY_OUTPUT_TAG))) {
            CodeEdit codeEdit = getControl("codeoutput");
            String text = data.getString(KEY_OUTPUT_TAG);
            try {
                // The output uses toJSONString, with the same fallback to raw text on failure.
                text = KemParamsBuildUtil.toJSONString(data.getString(KEY_OUTPUT_TAG));
            } catch (Exception ignored) {

            }
            codeEdit.setText(text);
        }

        this.getModel().setValue(KEY_OPDATE, data.get(KEY_OPDATE));
        // The retry number is placed into the localized template; for example, retryseq "2" gives
        // "第2次".
        this.getModel().setValue(KEY_RETRYSEQ, String
                .format(ResManager.loadKDString("第%s次", "KemOpenLogDetailPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]),
                        data.getString(KEY_RETRYSEQ)));
        this.getModel().setValue(KEY_RETRYTYPE, data.get(KEY_RETRYTYPE));
        this.getModel().setValue(KEY_COST, data.get(KEY_COST));

    }

    private void openTargetInContainer(DynamicObject data) {
        String actionconfigform = null;
        Map<String, Object> actionData = new HashMap<>();
        // Without a target entry, actionData stays empty and "formid" is null, so only the event
        // id and open type are passed.
        if (data.getDynamicObjectCollection("target_entry").size() > 0) {
            DynamicObject target = data.getDynamicObjectCollection("target_entry").get(0);
            DynamicObject action = target.getDynamicObject(KEY_ACTIONTYPE);
            // The configuration form id comes from the number of the action type's
            // actionconfigform.
            actionconfigform = action.getDynamicObject(KEY_ACTIONCONFIGFORM).getString("number");
            actionData.put(KEY_ACTIONCONFIG_TAG, target.get(KEY_ACTIONCONFIG_TAG));
            Object source = target.get(KEY_ACTIONDATASOURCEID);
            // The data source is passed as its "Id" value, or null when the entry has none.
            actionData.put(KEY_ACTIONDATASOURCEID, source == null ? null : ((DynamicObject) source).getLong(ID));
            actionData.put(KEY_ACTIONID, target.get(KEY_ACTIONID));
            actionData.put(KEY_ACTIONNAME, target.get(KEY_ACTIONNAME));
            actionData.put(KEY_ACTIONNUMBER, target.get(KEY_ACTIONNUMBER));
        }

        FormShowParameter showParameter = new FormShowParameter();
        // The action data is set first; the parameters set afterwards are added on top of it.
        showParameter.setCustomParams(actionData);
        DynamicObject evt = data.getDynamicObject("eventid");
        // A missing event reference is passed as the string "0".
        showParameter.setCustomParam(KEY_EVENTID, evt == null ? "0" : evt.getString(ID));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(FORM_KEM_TARGET_TABLE);
        showParameter.setCustomParam("formid", actionconfigform);
        showParameter.setCustomParam("openType", "open");
        // The target table opens as a modal in view status, so the configuration is shown
        // read-only.
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }
}
