/*
 * Handles hyperlink clicks on a log list. Clicking the operation date or id cell opens the
 * selected log record read-only in a new main tab. Clicking the request id cell reads that log's
 * request id from t_kem_log and passes it to BillListHyperLinkClickUtil, which opens the
 * kem_nodelog list filtered on it. The public static showLogDetail is also called from other list
 * plugins with an id taken from their own data.
 */
package kd.isc.kem.form.plugin.log;

import java.util.Collections;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.isc.kem.common.constants.Constants;
import kd.isc.kem.form.util.BillListHyperLinkClickUtil;

public class KemLogHisListPlugin extends AbstractListPlugin {
	private static final Log LOG = LogFactory.getLog(KemLogHisListPlugin.class);
	public static final String ID = "Id";
	private static final String KEY_OPDATE = "opdate";
	public static final String FORM_KEM_LOG = "kem_log";

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {

		//显示单据则返回
		ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// When the list is shown for the kem_open_log bill form, clicks keep the platform's
		// default handling, because this check runs before any field name is matched.
		if (showParameter.getBillFormId() != null && showParameter.getBillFormId().equals("kem_open_log")) {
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
			// The row's primary key is used as flogid. If no row matches, requestId stays null,
			// and the filter list passed on is null rather than an empty list.
			String requestId = DB.query(Constants.KemDBRoute.DB_ISCB_ROUTE, sql, new Object[]{id}, it->{
				if (it.next()) {
					return it.getString("frequestid");
				}
				return null;
			});
			List<QFilter> filterList = requestId != null ? Collections.singletonList(new QFilter("requestid", QCP.equals, requestId)) : null;
			BillListHyperLinkClickUtil.billListHyperLinkClick(this,"kem_nodelog", filterList, null);
		}
	}

	private void showLogDetail() {
		ListView view = (ListView) getView();
		showLogDetail(getView(), view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
	}

	public static void showLogDetail(IFormView view, Object id) {
		// A null id opens nothing, so a caller whose lookup found no record ends here silently.
		if(id == null) {
			return;
		}
		
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(FORM_KEM_LOG);
		showParameter.setPkId(id);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setBillStatus(BillOperationStatus.VIEW);
		view.showForm(showParameter);
	}

}
