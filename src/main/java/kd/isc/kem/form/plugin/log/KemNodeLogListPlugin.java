/*
 * Opens a node-log record in a new main tab when a hyperlink is clicked in the node-log list. It
 * also clears the opdate filter default when the list is reached from the message-queue list.
 * Lists shown for any other bill form keep the platform's default click handling.
 */
package kd.isc.kem.form.plugin.log;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;

public class KemNodeLogListPlugin extends AbstractListPlugin {
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		//节点日志列表中点击超链接则打开日志详情
		ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// Any hyperlink column triggers this, not one specific field.
		if (showParameter.getBillFormId().equals("kem_nodelog")) {
			args.setCancel(true);
			showLogDetail();
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);

		IFormView view = getView();
		Map<String, Object> map = view.getFormShowParameter().getCustomParams();
		if ("kem_msg_queue".equals(map.get("KemSrcHyperLink"))) {
			// 来源消息列表，单据会打开消息列表，覆盖默认过滤值
			args.getCommonFilterColumns()
					.stream()
					.filter(it -> "opdate".equals(it.getFieldName()))
					.findFirst()
					.ifPresent(filterColumn -> filterColumn.setDefaultValue(null));
		}
	}
	
    private void showLogDetail() {
		ListView view = (ListView) getView();
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("kem_nodelog");
		showParameter.setPkId(view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
		// Joining the view's page id with the primary key gives each record its own page id.
		showParameter.setPageId(getView().getPageId() + showParameter.getPkId());
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
    }
    
 }
