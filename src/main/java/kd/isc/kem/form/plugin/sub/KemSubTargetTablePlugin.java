/*
 * Shows a child target-configuration form inside this form and, on confirm, sends that form's
 * settings back to the parent as JSON. The child form is picked by the "formid" custom parameter.
 * afterCreateNewData opens the child and caches its page id under "pageId". beforeClick, click,
 * scriptRowData, msgUserCheck and buildTargetData all find the child view through that cached id,
 * so they depend on afterCreateNewData having run first. For the script model form, the child's
 * own close callback returns the data through closedCallBack instead of the OK button.
 */
package kd.isc.kem.form.plugin.sub;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.form.util.KemParamsBuildUtil;

public class KemSubTargetTablePlugin extends AbstractFormPlugin {

	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only btnok gets a click listener, and beforeClick and click react to no other key.
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parentParam = this.getView().getFormShowParameter();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParams(parentParam.getCustomParams());
		showParameter.setFormId((String) parentParam.getCustomParam("formid"));
		// The child page id is this form's page id followed by formid: page "P1" with formid
		// "kem_target_api_model" gives "P1kem_target_api_model". It is cached so the later
		// handlers can find the child view.
		String pageId = parentParam.getPageId() + parentParam.getCustomParam("formid");
		showParameter.setPageId(pageId);
		this.getPageCache().put("pageId", pageId);
		showParameter.getOpenStyle().setShowType(ShowType.InContainer);
		showParameter.getOpenStyle().setTargetKey("target_flex");
		String formid = (String) parentParam.getCustomParam("formid");
		// formid is dereferenced here and in every helper below, so the "formid" custom parameter
		// must be supplied. This check is an exact match, while the helpers match on substrings.
		if (formid.equals("kem_target_script_model")) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "operatepanel" });
			showParameter.setCustomParam("operatepanel1", "operatepanel1");
			// The callback action id is the same string that closedCallBack compares against.
			showParameter.setCloseCallBack(new CloseCallBack(this, "kem_target_script_model"));
		}
		// With openType "open", the OK button is hidden.
		if (parentParam.getCustomParam("openType") != null
				&& parentParam.getCustomParam("openType").equals("open")) {
			getView().setVisible(Boolean.FALSE, new String[] { "btnok" });
		}
		this.getView().showForm(showParameter);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.equals("btnok")) {
			JSONObject data = new JSONObject();
			data.put("typeId", this.getView().getFormShowParameter().getCustomParam("typeId"));
			// buildTargetData fills data according to formid. The next statement expects it to
			// have stored a JSONObject under "actionconfig_tag".
			this.buildTargetData(data);
			// 设置通知连接类型
			data.getJSONObject("actionconfig_tag").put("targetType",
					this.getView().getFormShowParameter().getCustomParam("typeNumber"));

			this.getView().returnDataToParent(data);
			this.getView().close();
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.equals("btnok")) {
			// The editor text is copied into the child model before the child's "check" operation
			// runs, so the check sees the current script. msgUserCheck may cancel the click, but
			// the check below still runs.
			this.scriptRowData();
			// 消息接收人设置校验
			this.msgUserCheck(evt);
			IFormView subView = this.getView().getView(this.getPageCache().get("pageId"));
			OperationResult result = subView.invokeOperation("check");
			// A null result from the operation counts as passing.
			if (result != null && !result.isSuccess()) {
				getView().showOperationResult(result);
				evt.setCancel(true);
			}
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// With no return data this view just closes. With data but a different action id, nothing
		// happens.
		if (evt.getReturnData() != null) {
			if (evt.getActionId().equals("kem_target_script_model")) {
				// The child's "remark" and "script_tag" values become the remark and script
				// entries of actionconfig_tag.
				Map map = (Map)evt.getReturnData();
				JSONObject returnData= new JSONObject();
				JSONObject data = new JSONObject();
				returnData.put("typeId", this.getView().getFormShowParameter().getCustomParam("typeId"));
				data.put("remark", map.get("remark"));
				data.put("script", map.get("script_tag"));
				// 设置通知连接类型
				data.put("targetType", this.getView().getFormShowParameter().getCustomParam("typeNumber"));
				returnData.put("actionconfig_tag", data);
				this.getView().returnDataToParent(returnData);
				this.getView().close();
			}
		}
		else {
			this.getView().close();
		}
	}

	private void scriptRowData() {
		FormShowParameter parentParam = this.getView().getFormShowParameter();
		String formid = (String) parentParam.getCustomParam("formid");
		// Any formid containing "script" qualifies. If the child view is not open, the method
		// returns without changes.
		if (formid.contains("script")) {
			IFormView subView = this.getView().getView(this.getPageCache().get("pageId"));
			if (subView == null) {
				return;
			}
			CodeEdit edit = subView.getControl("codeeditap");
			String text = edit.getText();
			if (null != text) {
				// The same editor text is written to both script_tag and script.
				subView.getModel().setValue("script_tag", edit.getText());
				subView.getModel().setValue("script", edit.getText());
			}
		}
	}
	
	// 消息接收人设置校验
	private void msgUserCheck(BeforeClickEvent evt) {
		
		FormShowParameter parentParam = this.getView().getFormShowParameter();
		String formid = (String) parentParam.getCustomParam("formid");
		if (formid.contains("msg")) {
			IFormView subView = this.getView().getView(this.getPageCache().get("pageId"));
			if (subView == null) {
				return;
			}
			DynamicObject dataEntity = subView.getModel().getDataEntity();
			// For msg_user_type "0", either a msg_user row or a param_user value is required. For
			// "1", param_user_ext or msg_user_ext is required. Both checks show the same tip.
			if ((dataEntity.getString("msg_user_type").equals("0")) && dataEntity.getDynamicObjectCollection("msg_user").isEmpty() && ObjectUtil.isEmpty(subView.getModel().getValue("param_user"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少维护一个消息接收人。", "KemSubTargetTablePlugin_0", ISC_KEM_FORMPLUGIN));
				evt.setCancel(true);
			}
			if ((dataEntity.getString("msg_user_type").equals("1")) && ObjectUtil.isEmpty(subView.getModel().getValue("param_user_ext")) && ObjectUtil.isEmpty(subView.getModel().getValue("msg_user_ext"))) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少维护一个消息接收人。", "KemSubTargetTablePlugin_0", ISC_KEM_FORMPLUGIN));
				evt.setCancel(true);
			}	
		}
	}

	private void buildTargetData(JSONObject data) {
		FormShowParameter parentParam = this.getView().getFormShowParameter();
		String formid = (String) parentParam.getCustomParam("formid");
		IFormView subView = this.getView().getView(this.getPageCache().get("pageId"));
		IDataModel model = subView.getModel();
		// The first matching branch wins: a formid containing both "msg" and "script" goes to the
		// message builder. If no branch matches, data holds only typeId.
		if (formid.contains("kem_target_api_model")) {
			KemParamsBuildUtil.buildApiTargetData(data, model);
		} else if (formid.contains("kem_target_sf_model")) {
			KemParamsBuildUtil.buildiscSfTargetData(data, model);
		} else if (formid.contains("msg")) {
			KemParamsBuildUtil.buildMsgTargetData(data, model);
		} else if (formid.contains("script")) {
			KemParamsBuildUtil.buildScriptTargetData(data, model);
		} else if (formid.contains("webhook")) {
			// Stored under the keys the webhook form reads back; the URL is also the action name.
			JSONObject config = new JSONObject();
			config.put("webhookname", model.getValue("webhookname"));
			config.put("url", model.getValue("webhookurl"));
			config.put("webhookurl", model.getValue("webhookurl"));
			config.put("signtype", model.getValue("signtype"));
			config.put("encrypttype", model.getValue("encrypttype"));
			// The request_script field is stored under request_script_remark, and the
			// request_script_tag field is stored under request_script.
			config.put("request_script_remark", model.getValue("request_script"));
			config.put("request_script", model.getValue("request_script_tag"));
			data.put("actionconfig_tag", config);
			data.put("actionname", model.getValue("webhookurl"));
		}
	}
}
