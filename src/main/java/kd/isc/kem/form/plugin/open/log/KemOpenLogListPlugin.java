/*
 * Shows the open-event log list and lets users retry pushing selected logs to their subscription
 * targets. When new data is created, a gray-feature license check runs if that license mode is on.
 * A hyperlink click opens a detail tab for the selected row. After a successful "reexcute_target"
 * operation, a confirm dialog opens; only its Yes reply runs retryTargets. That method reads each
 * selected log's source node output and subscription targets, retries each target, reports the
 * counts and refreshes the list.
 */
package kd.isc.kem.form.plugin.open.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KemLicenseUtil;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.NodeOutput;

/**
 * 作用：开放事件日志列表插件
 */
public class KemOpenLogListPlugin extends AbstractListPlugin {
	private static final Log LOGGER = LogFactory.getLog(KemOpenLogListPlugin.class);
	private static final String ID = "Id";
	private static final String KEY_OPDATE = "opdate";
	private static final String KEY_STATUS = "status";
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	private static final String KEY_ID = "id";
	private static final String KEY_SUBID = "subid";
	private static final String KEY_NODETYPE = "nodetype";
	private static final String KEY_LOGID = "logid";
	private static final String FEATURE_NUMBER = "KemOpenEvent";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);	
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The check runs only when the gray license is enabled. A missing license does not block
		// the list: the exception becomes a tip, and the feature apply form opens.
		if(KemLicenseUtil.isEnableOpenEventGrayLicense()) {
			try {
				GrayFeatureUtil.checkLicenseState(FEATURE_NUMBER);
			} catch (IscBizException ex) {
				this.getView().showTipNotification(ex.getLocalizedMessage());
				GrayFeatureUtil.showApplyFormWhenNoLicense(this, FEATURE_NUMBER, ResManager.loadKDString("开放事件",
                        "KemOpenEventListPlugin_0", ISC_KEM_FORMPLUGIN), ResManager.loadKDString("开放事件灰度特性申请", "KemOpenEventListPlugin_1", ISC_KEM_FORMPLUGIN));
			}
		}
	}
	
	/**
	 * The detail opened is the list's current selected row, not a key taken from the hyperlink
	 * arguments.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {		
		// 阻止超链接跳转
		args.setCancel(true);
		// 显示日志详情
		this.showLogDetail();
	}

	// 工具栏操作回调
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		if (key.equals("sub_open")) {
		}

	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The retry itself is deferred. The confirm dialog reuses "reexcute_target" as its
		// callback id, so confirmCallBack can match it.
		if (args.getOperateKey().equals("reexcute_target") && args.getOperationResult().isSuccess()){
			this.getView().showConfirm(ResManager.loadKDString("您正在重新推送所选记录，请确认操作无误。",
					"KemOpenLogListPlugin_0", ISC_KEM_FORMPLUGIN), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reexcute_target"));
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only the "Yes" result starts the retry; any other close of the dialog leaves the logs
		// untouched.
		if (evt.getCallBackId().equals("reexcute_target") && evt.getResultValue().equals("Yes")) {
			this.retryTargets();
		}
	}

	// 显示开放日志详情
	private void showLogDetail() {
		Map<String, Object> params = new HashMap<String, Object>();
		ListView view = (ListView) this.getView();
		// The detail form receives the row's primary key under the custom parameter "Id".
		params.put(ID, view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("kem_log_open_detail");
		showParameter.setCustomParams(params);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}
	
	private void retryTargets() {
		ListSelectedRowCollection coll = getSelectedRows();
		
		// Selected keys with no matching log are not queried further and add nothing to either
		// counter.
		DynamicObjectCollection logs = QueryServiceHelper.query("kem_log_bill",
				"id,subid,status", new QFilter(KEY_ID, "in", coll.getPrimaryKeyValues()).toArray());
		int successcnt = 0;
		int failcnt = 0;
		List<String> errorMsg = new ArrayList<>(2);
		for(DynamicObject log : logs) {
			DynamicObjectCollection nodelogs = QueryServiceHelper.query("kem_nodelog_bill",
					"logid,input_tag,nodetype,output_tag", new QFilter(KEY_LOGID, "=", log.get(KEY_ID)).toArray());
			// When several node logs have node type "1", the loop keeps the output of the last one
			// returned.
			String paramData = "";
			for(DynamicObject nodelog : nodelogs) {
				if(nodelog.getString(KEY_NODETYPE).equals("1")) {
					paramData = nodelog.getString("output_tag");
				}
			}
			// Subscriptions count only with status B or F. Because the target entry id is
			// selected, the query yields one row per target entry, and each row is retried
			// separately.
			DynamicObjectCollection subs = QueryServiceHelper.query("kem_subscribe", "id,target_entry.id",
					new QFilter(KEY_ID, "=", log.get(KEY_SUBID)).and(new QFilter(KEY_STATUS, "in", Arrays.asList("B", "F"))).toArray());
			if (null != subs && subs.size() > 0) {
				for (DynamicObject sub : subs) {
					long targetId = sub.getLong("target_entry.id");
					long subId = sub.getLong("id");
					long subInstanceId = log.getLong("id");
					
					// The parse sits outside the try block. An exception here is not counted and
					// stops the loop, so later targets and logs are not retried.
					NodeOutput sourceNodeOutput = JacksonUtil.readValue(paramData, NodeOutput.class);
					try {
						SubscriberManager.retryTarget(subInstanceId, subId, sourceNodeOutput, targetId, 0);
						successcnt++;
					} catch (Exception e) {
						// A failed target is logged and counted, and its message is added. The
						// loop then goes on with the remaining targets.
						LOGGER.warn(e);
						failcnt++;
						errorMsg.add(e.getMessage());
					}
				}
			}else {
				// "执行失败，该订阅可能未启用或已被删除。"
				this.getView().showTipNotification(ResManager.loadKDString("执行失败，该订阅可能未启用或已被删除。",
						"KemLogDetailFormPlugin_8", ISC_KEM_FORMPLUGIN));
				// The log counts as one failure but adds no error text. Its reason appears only in
				// the tip, so errorMsg can hold fewer lines than failcnt.
				failcnt++;
			}
		}
		
		// The counters cover retry calls and logs whose subscription is not retried. For example,
		// 3 successes and 1 failure show "成功3条，失败1条" with each error message on its own line.
		if(failcnt == 0) {
			// "执行成功。"
			getView().showSuccessNotification(ResManager.loadKDString("执行成功。",
					"KemLogDetailFormPlugin_6", ISC_KEM_FORMPLUGIN));
		}else {
			// The summary fills %1$s with the success count and %2$s with the failure count. The
			// collected messages form the dialog's detail text.
			FormOpener.showErrorMessage(getView(),
                    ResManager.loadKDString("存在失败。成功%1$s条，失败%2$s条。", "KemLogListPlugin_2", ISC_KEM_FORMPLUGIN,
                            successcnt, failcnt),
                    String.join("\r\n", errorMsg));
		}
		// The list is refreshed on success and on failure, so rows show the state after the retry.
		this.getView().invokeOperation("refresh");
	}

}
