/*
 * Adds a re-queue action and two hyperlinks to a message-queue list. beforeDoOperation cancels
 * repush when nothing is selected. afterDoOperation, after a successful operation, checks that
 * every succeeded id has an allowed status and type in t_kem_queue, then publishes each as a new
 * message to its queue under a restored request context. The subinstanceid link opens log detail
 * through either KemLogListPlugin or KemLogHisListPlugin, and the requestid link opens the
 * kem_log_bill list filtered on the request id.
 */
package kd.isc.kem.form.plugin.log;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.queue.KemQueueFactory;
import kd.isc.kem.core.queue.KemQueuePriority;
import kd.isc.kem.core.queue.KemQueueRequestContext;
import kd.isc.kem.core.queue.KemQueueType;
import kd.isc.kem.form.util.BillListHyperLinkClickUtil;

public class KemMsgQueueListPlugin extends AbstractListPlugin {

    /**
     * This operation key is checked in both beforeDoOperation and afterDoOperation.
     */
    public static final String REPUSH = "repush";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        // 排队/重新排队未选择任何数据
        if (REPUSH.equals(operateKey) && (selectedRows == null || selectedRows.size() < 1)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据。", "KemMsgQueueListPlugin_0", "isc-kem-formplugin"));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        OperationResult result = args.getOperationResult();
        // Nothing is republished unless the result is successful and reports at least one
        // succeeded primary key.
        if (result == null || !result.isSuccess()) {
            return;
        }

        List<Object> pkIds = result.getSuccessPkIds();
        if (CollectionUtil.isEmpty(pkIds)) {
            return;
        }

        String operateKey = args.getOperateKey();
        if (REPUSH.equals(operateKey)) {
            // check 选中的数据是否完成/错误/丢弃 + 事件/目标
            StringBuilder ids = new StringBuilder();
            // Builds a quoted, comma-separated list; for example, ids 7 and 9 become '7','9'. This
            // text is placed as-is into both queries below.
            for (int i = 0; i < pkIds.size(); i++) {
                ids.append("'").append(pkIds.get(i)).append("'");
                if ((i + 1) < pkIds.size()) {
                    ids.append(',');
                }
            }
            String sql = "select fid from t_kem_queue where fid in (" + ids + ") and fstatus in ('E1', 'T1', 'F1') and ftype in ('1', '3')";
            try (DataSet dataSet = DB.queryDataSet("KemMsgQueueListPlugin.afterDoOperation", ConfigConstant.DB_ROUTE, sql)) {
                // Comparing the distinct fid count with the number of succeeded ids makes the
                // action all-or-nothing. If even one id fails the status or type filter, the tip
                // is shown and no message is republished.
                if (dataSet.count("fid", true) != pkIds.size()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择状态(完成/错误/丢弃)，类型(事件消息/目标消息)的数据进行重新排队。", "KemMsgQueueListPlugin_1", "isc-kem-formplugin"));
                    return;
                }
            }

            // 重新排队
            RequestContext rc = RequestContext.get();
            // Uses the same status and type filter as the check above, so the rows republished are
            // exactly the rows that were counted.
            sql = "select fid,ftype,fqueue,fdata,fstatus,fpriority,fsubid,fcreatetime,fremark,frequestid,fctx from t_kem_queue where fid in (" + ids + ") and fstatus in ('E1', 'T1', 'F1') and ftype in ('1', '3')";
            try (DataSet dataSet = DB.queryDataSet("KemMsgQueueListPlugin.afterDoOperation", ConfigConstant.DB_ROUTE, sql)) {
                try {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();

                        String queue = row.getString("fqueue");

                        String ctx = row.getString("fctx");
                        KemQueueRequestContext context = JacksonUtil.readValue(ctx, KemQueueRequestContext.class);
                        // When fctx yields a context, the message's user is used with the current
                        // account and tenant. Otherwise the caller's own context is used.
                        if (context != null) {
                            // 保持当前账套和租户，用户取消息记录中的用户
                            RequestContext currRc = ContextUtil.createRequestContext(rc.getAccountId(), rc.getTenantId(), context.getUserId(), context.getUserName());
                            RequestContextCreator.restoreForMQ(currRc);
                        } else {
                            RequestContextCreator.restoreForMQ(rc);
                        }
                        // Each message is published as a new record with a freshly generated long
                        // id and the current time. It carries over the original queue, type,
                        // priority, data, subscription id, remark and request id.
                        KemQueueFactory.getQueue(queue).publish(ID.genLongId(), queue, KemQueueType.getQueueType(row.getInteger("ftype")), KemQueuePriority.getPriority(row.getInteger("fpriority")), new Date(), 1, row.get("fdata"), row.getLong("fsubid"), 0L, row.getString("fremark"), row.getString("frequestid"));
                    }
                    // The refresh and success tip come only after every row has been published. An
                    // exception part-way through shows the error instead, and messages already
                    // published stay published.
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("排队成功。", "KemMsgQueueListPlugin_2", "isc-kem-formplugin"));
                } catch (Throwable e) {
                    FormOpener.showErrorMessage(this.getView(), e);
                }
            } finally {
                // Runs whether publishing finished or threw, putting back the context captured
                // before the loop.
                RequestContextCreator.restoreForMQ(rc);
            }

        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("subinstanceid".equals(args.getFieldName())) {
            args.setCancel(true);

            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow rowInfo = billList.getCurrentSelectedRowInfo();
            Object id = rowInfo.getPrimaryKeyValue();
            String sql = "select fsubinstanceid from t_kem_queue where fid = ?";
            // Reads the sub-instance id of the clicked queue row; it stays null when no row
            // matches.
            Long subInstanceId = DB.query(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, new Object[]{id}, it->{
                if (it.next()) {
                    return it.getLong("fsubinstanceid");
                }
                return null;
            });
            // If kem_log_bill holds the id, the current log detail form opens; otherwise the
            // history log bill opens read-only. Both showLogDetail methods return without opening
            // anything for a null id.
            if(QueryServiceHelper.exists("kem_log_bill", new QFilter("id", QCP.equals, subInstanceId).toArray())) {
                KemLogListPlugin.showLogDetail(this.getView(), subInstanceId);
            }else {
                KemLogHisListPlugin.showLogDetail(this.getView(), subInstanceId);
            }
        }else if("requestid".equals(args.getFieldName())){
            args.setCancel(true);

            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow rowInfo = billList.getCurrentSelectedRowInfo();
            Object id = rowInfo.getPrimaryKeyValue();
            String sql = "select frequestid from t_kem_queue where fid = ?";
            String requestId = DB.query(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, new Object[]{id}, it->{
                if (it.next()) {
                    return it.getString("frequestid");
                }
                return null;
            });
            List<QFilter> filterList = requestId != null ? Collections.singletonList(new QFilter("requestid", QCP.equals, requestId)) : null;
            // The queue row's request id opens the kem_log_bill list filtered on it.
            BillListHyperLinkClickUtil.billListHyperLinkClick(this,"kem_log_bill", filterList, null);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        IFormView view = getView();
        Map<String, Object> map = view.getFormShowParameter().getCustomParams();
        // The createtime default is cleared only when the list is opened from kem_trigger_log.
        if ("kem_trigger_log".equals(map.get("KemSrcHyperLink"))) {
            // 来源触发记录
            args.getCommonFilterColumns()
                    .stream()
                    .filter(it -> "createtime".equals(it.getFieldName()))
                    .findFirst()
                    .ifPresent(filterColumn -> filterColumn.setDefaultValue(null));
        }
    }
}
