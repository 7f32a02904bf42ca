/*
 * Drives a log list. Bills opened from the list are tagged as non-default views, the opdesc column
 * is hidden in a prod environment, and rows are narrowed by a subid custom parameter depending on
 * which parent form opened the list. Toolbar buttons and hyperlinks open a detail form keyed by
 * the row id or the log bill read-only. The re-execute button re-runs each selected log against
 * its subscription through SubscriberManager and then refreshes the list. filterContainerInit and
 * setFilter both read the same subid parameter and the parent's bill form id, so they must agree
 * on which parent forms get special handling.
 */
package kd.isc.kem.form.plugin.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.form.util.BillListHyperLinkClickUtil;

public class KemLogListPlugin extends AbstractListPlugin {
	private static final Log LOG = LogFactory.getLog(KemLogListPlugin.class);
	public static final String ID = "Id";

	private static final String KEY_SUBID = "subid";
	private static final String KEY_LOGID = "logid";
	private static final String KEY_NODETYPE = "nodetype";
	private static final String KEY_OUTPUT_TAG = "output_tag";
	private static final String KEY_ISDEFAULT = "isDefault";// 是否默认界面
	private static final String KEY_OPDATE = "opdate";

	private static final String BTN_LOG_DETAIL = "log_detail";
	private static final String BTN_SHOWLOG = "showlog";
	private static final String BTN_REEXCUTE = "reexcute";

	public static final String FORM_KEM_LOG_DETAIL = "kem_log_detail";
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);

		FormShowParameter parameter = e.getParameter();
		// The value 0 is stored under isDefault for every bill opened from this list.
		parameter.setCustomParam(KEY_ISDEFAULT, 0);// 非默认界面
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Only an env.type equal to "prod" hides the column; any other value leaves it as
		// configured.
		if (ConfigurationUtil.getString("env.type").equals("prod")) {
			this.getView().setVisible(false, "opdesc");
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		IFormView view = getView();
		Map<String, Object> map = view.getFormShowParameter().getCustomParams();
		Object subid = map.get(KEY_SUBID);
		// With a subid present, the filter defaults are left alone for every parent form, because
		// the else-if that clears the date default only runs when subid is absent.
		if (null != subid) {
			FormShowParameter parentShowParameter = getView().getParentView().getFormShowParameter();
			ListShowParameter showParameter = (ListShowParameter) parentShowParameter;
			if (showParameter.getBillFormId().equals("kem_subscribe")) {// 订阅列表
				return;
			}
		} else if ("kem_msg_queue".equals(map.get("KemSrcHyperLink"))) {
			// 来源消息列表，单据会打开消息列表，覆盖默认过滤值
			args.getCommonFilterColumns()
					.stream()
					.filter(it -> KEY_OPDATE.equals(it.getFieldName()))
					.findFirst()
					.ifPresent(filterColumn -> filterColumn.setDefaultValue(null));
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		IFormView view = getView();
		Object subid = view.getFormShowParameter().getCustomParam(KEY_SUBID);
		// subid is read here with getCustomParam, the same custom parameter that
		// filterContainerInit reads from the map.
		if (null != subid) {
			FormShowParameter parentShowParameter = getView().getParentView().getFormShowParameter();
			ListShowParameter showParameter = (ListShowParameter) parentShowParameter;
			if (showParameter.getBillFormId().equals("kem_subscribe")) {// 订阅列表
				e.getQFilters().add(new QFilter(KEY_SUBID, QCP.equals, subid));
				return;
			} else if (showParameter.getBillFormId().equals("kem_sub_open")) {//订阅单据，按订阅编号过滤
				// Under kem_sub_open, subid is matched against subnumber with the ftlike operator
				// rather than compared as an id.
				e.getQFilters().add(new QFilter("subnumber", "ftlike", subid));
				return;
			}

			// For any other parent form, subid is treated as a founder id. Every kem_subscribe row
			// with that founderid is collected, and the list keeps only logs whose subid is in
			// that set. For example, founder 5 owning subscriptions 11 and 12 gives subid in (11,
			// 12).
			DynamicObjectCollection subids = QueryServiceHelper.query("kem_subscribe", "id",
					new QFilter("founderid", QCP.equals, subid).toArray());
			List<Long> idList = subids.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
			e.getQFilters().add(new QFilter(KEY_SUBID, QCP.in, idList));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String key = evt.getItemKey();
		if (key.equals(BTN_LOG_DETAIL)) {
			// The detail button accepts any number of checked rows, but showLogDetail opens only
			// the current selected row.
			if (getSelectedRows().size() > 0) {
				showLogDetail();
			} else {
				getView().showTipNotification(ResManager.loadKDString("请勾选一条数据。", "KemLogListPlugin_0", ISC_KEM_FORMPLUGIN));
			}
		} else if (key.equals(BTN_SHOWLOG)) {
			// showlog requires exactly one checked row, while the detail and re-execute buttons
			// accept any positive count.
			if (getSelectedRows().size() == 1) {
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId("kem_log_bill");
				ListView view = (ListView) getView();
				parameter.setCustomParam(KEY_ISDEFAULT, 0);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.setPkId(view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
				parameter.setBillStatus(BillOperationStatus.VIEW);

				getView().showForm(parameter);
			} else {
				getView().showTipNotification(ResManager.loadKDString("请勾选一条数据。", "KemLogListPlugin_0", ISC_KEM_FORMPLUGIN));
			}

		} else if (key.equals(BTN_REEXCUTE)) {
			if (getSelectedRows().size() > 0) {
				retrySub();
			} else {
				getView().showTipNotification(ResManager.loadKDString("请勾选一条数据。", "KemLogListPlugin_0", ISC_KEM_FORMPLUGIN));
			}
		}

	}

	/**
	 * Counts are kept per target entry tried, not per log. A log whose subscription has two target
	 * entries adds two to successcnt or failcnt, and a log with no matching subscription adds one
	 * failure.
	 */
	private void retrySub() {
		int successcnt = 0;
		int failcnt = 0;
		List<String> errorMsg = new ArrayList<>(2);
		for (DynamicObject log : QueryServiceHelper.query("kem_log_bill", "id,subid", new QFilter(ID, QCP.in, getSelectedRows().getPrimaryKeyValues()).toArray())) {
			String paramData = "";
			// The output_tag of a node whose nodetype is "1" becomes the retry payload. If several
			// nodes match, the last one returned wins; if none match, the payload stays an empty
			// string.
			for (DynamicObject nodelog : QueryServiceHelper.query("kem_nodelog_bill", "nodetype,output_tag", new QFilter(KEY_LOGID, QCP.equals, log.get(ID)).toArray())) {
				paramData = "1".equals(nodelog.getString(KEY_NODETYPE)) ? nodelog.getString(KEY_OUTPUT_TAG) : paramData;
			}
			// Only subscriptions with status B or F are picked up. Selecting target_entry.id
			// returns one row per target entry, so one subscription can appear several times.
			DynamicObjectCollection subs = QueryServiceHelper.query("kem_subscribe", "id,target_entry.id", new QFilter(ID, QCP.equals, log.get(KEY_SUBID)).and(new QFilter("status", QCP.in, Arrays.asList("B", "F"))).toArray());
			if (subs.isEmpty()) {
				// This tip can fire once per log inside the loop, before the summary shown after
				// it.
				getView().showTipNotification(ResManager.loadKDString("执行失败，该订阅可能未启用或已被删除。", "KemLogDetailFormPlugin_8", ISC_KEM_FORMPLUGIN));
				failcnt++;
			}
			for (DynamicObject sub : subs) {
				try {
					// Each retry passes the log id, subscription id, parsed node output, target
					// entry id and a trailing 0. An exception from one target is logged, its
					// message is kept, and the loop carries on with the next target.
					SubscriberManager.retryTarget(log.getLong(ID), sub.getLong(ID), JacksonUtil.readValue(paramData, NodeOutput.class), sub.getLong("target_entry.id"), 0);
					successcnt++;
				} catch (Exception e) {
					LOG.warn(e);
					failcnt++;
					errorMsg.add(e.getMessage());
				}
			}
		}
		if (failcnt == 0) {
			getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "KemLogDetailFormPlugin_6", ISC_KEM_FORMPLUGIN));
		} else {
			// The dialog shows both counts, for example 3 successes and 1 failure, and joins the
			// collected messages one per line. Failures caused by a missing subscription add no
			// message.
			FormOpener.showErrorMessage(getView(), ResManager.loadKDString("存在失败。成功%1$s条，失败%2$s条。", "KemLogListPlugin_2", ISC_KEM_FORMPLUGIN, successcnt, failcnt), String.join("\r\n", errorMsg));
		}
		// The list refreshes whether or not every retry succeeded.
		getView().invokeOperation("refresh");
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {

		//显示单据则返回
		ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// When shown for the kem_open_log_bill form, clicks keep the platform's default handling.
		if (showParameter.getBillFormId() != null && showParameter.getBillFormId().equals("kem_open_log_bill")) {
			return;
		}
		
		if (args.getFieldName().equals(KEY_OPDATE) || args.getFieldName().equals("id")) {
			args.setCancel(true);
			showLogDetail();
		}else if("requestid".equals(args.getFieldName())){
			args.setCancel(true);
			
			BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
			ListSelectedRow rowInfo = billList.getCurrentSelectedRowInfo();
			Object id = rowInfo.getPrimaryKeyValue();
			String sql = "select frequestid from t_kem_log where flogid = ?";
			String requestId = DB.query(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, new Object[]{id}, it->{
				if (it.next()) {
					return it.getString("frequestid");
				}
				return null;
			});
			List<QFilter> filterList = requestId != null ? Collections.singletonList(new QFilter("requestid", QCP.equals, requestId)) : null;
			// The request id read from t_kem_log opens the kem_nodelog_bill list filtered on it.
			// When no row matches, a null filter list is passed.
			BillListHyperLinkClickUtil.billListHyperLinkClick(this, "kem_nodelog_bill", filterList, null);
		}
	}

	private void showLogDetail() {
		ListView view = (ListView) getView();
		showLogDetail(getView(), view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
	}

	/**
	 * Opens kem_log_detail as a plain form that receives the record id in the "Id" custom
	 * parameter, not as a bill primary key.
	 */
	public static void showLogDetail(IFormView view, Object id) {
		if(id == null) {
			return;
		}
		
		Map<String, Object> map = new HashMap<>();
		map.put(ID, id);

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(FORM_KEM_LOG_DETAIL);
		parameter.setCustomParams(map);
		// Joining the view's page id with the record id gives the same page id each time one
		// record is opened from one view, and a different page id for each other record.
		parameter.setPageId(view.getPageId() + id);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		view.showForm(parameter);
	}

}
