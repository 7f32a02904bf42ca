/*
 * Form plugin for an event record. It wires click, grid-cell and F7 listeners, then keeps the
 * chosen integration object, its operation combo and the free-text operation in step as fields
 * change. After data is loaded or copied, buildBillEntityData finds the integration object again
 * from the stored number, name and data source, and afterBindData then sets the required fields by
 * event type and biz_type. Saving a new record checks the code's format and whether it already
 * exists, and a Yes answer re-invokes save through confirmCallBack. Dialogs opened from the body
 * grid and from the getprop operation report back through closedCallBack, keyed by action id.
 */
package kd.isc.kem.form.plugin.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.form.util.FormOpener;

public class KemEventBasePlugin extends AbstractKemEventBasePlugin implements CellClickListener,BeforeF7SelectListener {
	

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These three keys must match the control keys that click compares against.
		this.addClickListeners(new String[] { "changewebhook", "open", "close" });
		EntryGrid bodyGrid = this.getView().<EntryGrid>getControl("web_req_body");
		// This plugin is itself the listener, so cellClick and beforeF7Select receive events from
		// the body grid and from both basedata fields.
		bodyGrid.addCellClickListener(this);
		
		BasedataEdit group = this.getControl("group");
		group.addBeforeF7SelectListener(this);
		
		BasedataEdit isc_bizobject = this.getControl("isc_bizobject");
		isc_bizobject.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The type comes from the caller's custom parameter, and concatenating with "" turns a
		// missing parameter into the text "null".
		Object type = this.getView().getFormShowParameter().getCustomParam("eventtype");
		this.getModel().setValue("eventtype", type+"");
		
	}
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		buildBillEntityData();
	}
	
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		buildBillEntityData();
	}
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Required flags are set after binding, so they reflect the eventtype and biz_type values
		// just bound.
		setFieldMustInput();
	}
	/**  
	*    
	* Method Name: propertyChanged  
	* 方法介绍:字段值变更时同步集成对象与操作
	* void
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if(name.equals("webapiid")) {
			
		}else if(name.equals("number")) {			
			this.getPageCache().put("number", this.getModel().getValue("number").toString());
		}else if(name.equals("isc_bizobject")) {
			// A new object makes the old operation meaningless. Both operation fields are cleared,
			// the combo is refilled from the new object's events, and the data_entry rows are
			// dropped.
			this.getModel().setValue("isc_operation", null);
			this.getModel().setValue("operation", null);
			this.buildOpMulCombo();

			this.getModel().deleteEntryData("data_entry");
		}else if(name.equals("isc_operation")){
			// Mirrors the combo choice into the plain operation field, which buildBillEntityData
			// reads back when the record is loaded again.
			this.getModel().setValue("operation", this.getModel().getValue("isc_operation"));
		}else if(name.equals("biz_type")) {
		}
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		if(evt.getItemKey().equals("bar_save")){
			String number = Objects.toString(this.getModel().getValue("number"), "");
			// Only new records (primary key 0) are checked. For example, "ab" fails on length 2,
			// "order-1" fails on the hyphen, and "order_1" passes. Existing records skip both this
			// check and the duplicate check.
			if(this.getModel().getDataEntity().getPkValue().equals(0L) && !number.matches("^[0-9_a-zA-Z]{3,40}$")) {
				this.getView().showTipNotification(ResManager.loadKDString("编码不符合编码要求（3~40位字符，大小写及数字、下划线组合）。", "KemEventBasePlugin_1", "isc-kem-formplugin", new Object[0]));
				evt.setCancel(true);
				return;
			}else if(this.getModel().getDataEntity().getPkValue().equals(0L)){
				// A code already present in kem_event cancels this save and asks the user instead;
				// the callback id "save" is handled in confirmCallBack.
				if(QueryServiceHelper.exists("kem_event",new QFilter("number","=",number).toArray())) {
					evt.setCancel(true);
					this.getView().showConfirm(ResManager.loadKDString("已存在相同编码是否保存。", "KemEventBasePlugin_14", "isc-kem-formplugin", new Object[0]),MessageBoxOptions.YesNo, new ConfirmCallBackListener("save"));
				}
			}
		}
		
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Only a Yes answer to the duplicate-code prompt raised in beforeItemClick reissues the
		// save.
		if(evt.getCallBackId().equals("save") && evt.getResultValue().equals("Yes")) {
			this.getView().invokeOperation("save");
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if(operateKey.equals("getprop")) {
			Object bizobject = this.getModel().getValue("isc_bizobject");
			if(bizobject==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。", "KemEventBasePlugin_11", "isc-kem-formplugin", new Object[0]));
			}else {
				long id = ((DynamicObject)bizobject).getLong("id");
				// An object whose id is 0 gets the same prompt as no object at all.
				if(id==0) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。", "KemEventBasePlugin_11", "isc-kem-formplugin", new Object[0]));
					return;
				}
				HashMap<String,Object> param = new HashMap<>(3);
				param.put("id", id);
				param.put("$type", "reader_field");
				param.put("$row", 0);
				// The picker's result returns under action id "reader_field", which closedCallBack
				// routes to buildParamEntry.
				FormOpener.showForm(this, "kem_isc_field_slected", null, param, "reader_field");
			}
        
		}
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		// A value cell of the body opens the value dialog; closedCallBack writes its result back.
		if("req_b_param_value".equals(evt.getFieldKey())) {
			HashMap<String,Object> param = new HashMap<>(4);
			param.put("paramtype", 0);
			param.put("type", 0);
			param.put("eventid", this.getModel().getDataEntity().getPkValue());
			Object value = this.getModel().getValue("req_b_param_value", evt.getRow());
			// Only a non-empty cell value is passed on as paravalue, so an empty cell opens the
			// dialog without one.
			if(null != value && !"".equals(value)) {
				param.put("paravalue", value);
			}
			FormOpener.showForm(this, "kem_params_value", "", param, "kem_params_value");
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		
		
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		//更改webhook
		if(control.getKey().equals("changewebhook")) {
		}else {
			if(control.getKey().equals("open")) {
				//显隐控制
				this.getView().setVisible(Boolean.TRUE, new String[] {"close","api_script"});
				//启用模块显隐控制
				this.getView().setVisible(Boolean.FALSE, new String[]{"open"});
			}else if(control.getKey().equals("close")){
				//显隐控制
				this.getView().setVisible(Boolean.FALSE, new String[] {"close","api_script"});
				//启用模块显隐控制
				this.getView().setVisible(Boolean.TRUE, new String[]{"open"});
			}
		}
		
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Results from changewebhook and closes that return no data are ignored.
		if(null!=evt.getReturnData() && !"changewebhook".equals(evt.getActionId())) {
			if("kem_params_value".equals(evt.getActionId())) {
				// The value goes to the grid's current row, so it lands on the clicked row as long
				// as that row is still current when the dialog closes.
				int index = this.getModel().getEntryCurrentRowIndex("web_req_body");
				String datas = (String) evt.getReturnData();
				this.getModel().setValue("req_b_param_value", datas,index);
			}else if("reader_field".equals(evt.getActionId())) {
				this.buildParamEntry(evt.getReturnData());
			}
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent evt) {
		super.beforeClosed(evt);
		// Closing the form skips the unsaved-changes check.
		evt.setCheckDataChange(false);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if(name.equals("group")) {
			DynamicObject group = (DynamicObject) this.getModel().getValue("group");
			if(group!=null) {
				// With a group already chosen, both the list rows and the tree above them are
				// limited to groups of that group's data source. With no group chosen, no filter
				// is added.
				QFilter qFilter = new QFilter("datasourceid.id","=",group.getLong("datasourceid.id"));
				evt.getCustomQFilters().add(qFilter);
				ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
				//通过treeFilterParameter来对树形列表的上部分树的内容进行过滤。
				showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
			}
			
		}else if(name.equals("isc_bizobject")){
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			// The object picker opens as the plain bos_listf7 list and, when a data source is set,
			// shows only objects whose group is that data source.
			showParameter.setFormId("bos_listf7");
			if(null!=this.getModel().getValue("datasourceid")) {
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("group.id","=",((DynamicObject)this.getModel().getValue("datasourceid")).get("Id")));
			}
		}
		
	}
	
	private void buildOpMulCombo() {
		if(null!=this.getModel().getValue("isc_bizobject")) {
			DynamicObject entry = (DynamicObject) this.getModel().getValue("isc_bizobject");
			MulComboEdit ed = this.getControl("isc_operation");
			List<ComboItem> items = new ArrayList<>();
			// Each event_entryentity row becomes one combo item, with event_label as caption and
			// event_number as value; an object without rows leaves the combo empty.
			for(DynamicObject op:entry.getDynamicObjectCollection("event_entryentity")) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(op.getString("event_label")));
				item.setValue(op.getString("event_number"));
				items.add(item);
			}
			ed.setComboItems(items);
		}
	}
	/**  
	*    
	* Method Name: setFieldMustInput
	* 方法介绍:控制字段必填项
	* void
	 */
	private void setFieldMustInput() {
		
		BaseModel model = (BaseModel)this.getModel();
		// Only event type "5" changes required flags. There, biz_type "1" makes the object and the
		// operation combo required and the text operation optional, while any other value, for
		// example "2", does the reverse.
		if(model.getValue("eventtype").equals("5")) {
			TextEdit number = this.getControl("bizobjectnumber");
			TextEdit name = this.getControl("bizobjectname");
			number.setMustInput(true);
			name.setMustInput(true);
			String bizType = model.getValue("biz_type").toString();
			BasedataEdit edit = this.getControl("isc_bizobject");
			ComboEdit iscOp = this.getControl("isc_operation");
			TextEdit op = this.getControl("operation");
			boolean type  = bizType.equals("1");
			edit.setMustInput(type);
			iscOp.setMustInput(type);
			op.setMustInput(!type);
		}
	}
	
	private void buildBillEntityData() {
		// Runs only for event type "5" with biz_type "1". It matches isc_metadata_schema on
		// full_name = bizobjectnumber, name = bizobjectname and group = datasourceid; no match
		// leaves the fields untouched.
		if(this.getModel().getValue("eventtype").equals("5") && this.getModel().getValue("biz_type").equals("1")) {
			QFilter qFilter = new QFilter("full_name","=",this.getModel().getValue("bizobjectnumber")).and(new QFilter("name","=",this.getModel().getValue("bizobjectname")).and(new QFilter("group.id","=",((DynamicObject)this.getModel().getValue("datasourceid")).get("Id"))));
			DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "Id", qFilter.toArray());
			if(null!=meta) {
				// Set without propertyChanged, which would clear the stored operation and data_entry rows.
				this.getModel().beginInit();
				this.getModel().setValue("isc_bizobject", meta.get("Id"));
				// The combo is filled before the stored operation text is copied into
				// isc_operation, restoring the selection saved in the operation field.
				this.buildOpMulCombo();
				this.getModel().setValue("isc_operation", this.getModel().getValue("operation"));
				this.getModel().endInit();
			}
		}
	}
	private void buildParamEntry(Object data) {
		// Refreshes the data_entry grid on the client after the field picker returns.
		this.getView().updateView("data_entry");
	}
	
}
