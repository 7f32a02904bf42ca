/*
 * Serves the trigger log list. The new, delete and edit buttons are hidden, and the repush
 * operation is cancelled when no row is selected. After a successful repush, each successfully
 * processed log is reloaded and its stored JSON is re-sent, either as an SDK custom event or as a
 * WebHook push depending on its event type. A failure on one record is written back as a failure
 * of that log, and the list is then refreshed. Clicking a request id opens the kem_msg_queue list
 * filtered to that request.
 */
package kd.isc.kem.form.plugin.log;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isc.util.dt.D;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.constants.EventType;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.event.EventApiController;
import kd.isc.kem.core.event.EventServiceImpl;
import kd.isc.kem.core.log.KemEventTriggerLogHelper;
import kd.isc.kem.core.log.TriggerLogModel;
import kd.isc.kem.form.exception.KemPluginError;
import kd.isc.kem.form.util.BillListHyperLinkClickUtil;

/**
 * 触发日志列表
 */
public class KemTriggerLogListPlugin extends AbstractListPlugin {
    private static final Log LOG = LogFactory.getLog(KemTriggerLogListPlugin.class);
    public static final String REPUSH  = "repush";               //推送

    private static final String BTN_NEW  = "btnnew";             //新建按钮
    private static final String BTN_DEL  = "btndel";              //删除按钮
    private static final String BTN_EDIT  = "btnedit";            //编辑按钮

    @Override
    public void initialize() {
        super.initialize();
        this.getView().setVisible(Boolean.FALSE,BTN_NEW, BTN_DEL, BTN_EDIT);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        // Only repush is checked here; other operations pass through untouched. Cancelling on an
        // empty or null selection keeps afterDoOperation from ever seeing an empty repush.
        if(REPUSH.equals(operateKey)){
            if(selectedRows == null || selectedRows.size() <1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "KemTriggerLogListPlugin_0", "isc-kem-formplugin"));
                args.setCancel(true);
                return;
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        // Nothing is re-sent unless the operation succeeded and reported at least one successful
        // primary key. Only those keys are reloaded, so rows the operation rejected are skipped.
        if(result == null || !result.isSuccess()){
            return;
        }
        List<Object> pkIds = result.getSuccessPkIds();
        if(CollectionUtil.isEmpty(pkIds)){
            return;
        }
        String operateKey = args.getOperateKey();
        if(REPUSH.equals(operateKey)){
            DynamicObject[] objects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("kem_trigger_log"));
            for (DynamicObject obj : objects) {
                // Each record has its own try block, so one bad record is logged as failed and the
                // loop goes on to the next.
                try {
                    int eventTypeCode = obj.getInt("eventtype");
                    EventType type = EventType.getEventType(eventTypeCode);
                    // ext_tag holds the routing details (event number, URL, headers, query
                    // string), and data_tag holds the payload. A payload that parses to null
                    // becomes an empty map so the log id can still be added.
                    Map<String, Object> ext = JacksonUtil.readValue(obj.getString("ext_tag"), new TypeReference<Map<String, Object>>() {
                    });
                    Map<String, Object> data = JacksonUtil.readValue(obj.getString("data_tag"), new TypeReference<Map<String, Object>>() {
                    });
                    if (data == null) {
                        data = new HashMap<>(1);
                    }
                    // The payload carries the id of the log being re-pushed under $TriggerLogId$,
                    // besides the id passed as an argument below.
                    data.put("$TriggerLogId$",obj.getLong("id"));
                    // If getEventType returns null, switching on it throws a NullPointerException,
                    // which the catch below records as a failure.
                    switch (type){
                        case SDK:
                            // The original messageid and requestid are reused, so the new push is
                            // tied to the same log and request.
                            new EventServiceImpl().publishCustomEvent(D.s(ext.get("$EventNumber$")),data, obj.getLong("id"),
                                    obj.getString("messageid"), obj.getString("requestid"));
                            break;
                        case WebHook:
                            String url = D.s(ext.get("$RequestUrl$"));
                            // These unchecked casts expect the header and query string entries to
                            // have deserialized as maps; any other shape throws
                            // ClassCastException, which is caught below.
                            Map<String, String> header = (Map<String, String>) ext.get("$header$");
                            data.put("__kem_uuid__", ext.get("__kem_uuid__"));
                            Map<String, String> queryMap = (Map<String, String>) ext.get("$QueryString$");
                            EventApiController eventApiController = new EventApiController();
                            eventApiController.push(data,queryMap,header,url,obj.getLong("id") , obj.getString("requestid"));
                            break;
                        default:
                            // Event types other than SDK and WebHook are rejected; the exception
                            // is caught below and recorded against this log, so the other records
                            // still run.
                            throw new KemException(KemPluginError.PluginError,ResManager.loadKDString("该事件类型不支持重推。", "KemTriggerLogListPlugin_2", "isc-kem-formplugin"));
                    }
                } catch (Throwable e) {
                    // Any Throwable is turned into a failure entry carrying the exception, the log
                    // id and the request id.
                    TriggerLogModel model = new TriggerLogModel();
                    model.setEx(e);
                    model.setTriggerLogId(obj.getLong("id"));
                    model.setRequestId(obj.getString("requestid"));
                    KemEventTriggerLogHelper.fail(model);
                }
            }
            // The success notice is shown even when some records failed in the catch above.
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("推送成功。", "KemTriggerLogListPlugin_3", "isc-kem-formplugin"));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the requestid column is handled, and the default hyperlink action is cancelled for
        // it.
        if ("requestid".equals(args.getFieldName())) {
            args.setCancel(true);
            final BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object id = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            //根据id查询requestId
            String sql = "select frequestid from t_kem_trigger_log where fid = ?";
            // The request id is read straight from the table by the clicked row's primary key; the
            // lambda returns null when no row matches.
            String requestId =  DB.query(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, new Object[]{id},
                    it -> it.next() ? it.getString("frequestid") : null);

            // When no request id is found, null is passed in place of a filter list.
            List<QFilter> filterList = (requestId != null) ? Collections.singletonList(new QFilter("requestid", QCP.equals, requestId)):null;

            BillListHyperLinkClickUtil.billListHyperLinkClick(this,"kem_msg_queue" ,filterList,null);

        }
    }
}
