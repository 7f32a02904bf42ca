/*
 * Edits an open event definition. Custom events are marked with eventtype "1" and need a business
 * app; for other events the app comes from the chosen business object, whose entity operations
 * fill the operation multi-select. Before save, updateGroup finds or creates the event group tree,
 * KemOpenEvt root, then cloud group, then app group, and sets the form's group. The api_addformobj
 * operation opens kem_eventconfigs with the current parameter rows and refreshes data_entry when
 * it closes. After load or copy, rows without a config number get dotted path numbers built from
 * their parent chain.
 */
package kd.isc.kem.form.plugin.open.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.kem.form.plugin.event.AbstractKemEventBasePlugin;

public class KemOpenEventBasePlugin extends AbstractKemEventBasePlugin {
    public static final String GET_PROP_FROM_OBJ = "getPropFromObj";
    public static final String ENTITY_ID = "entityId";
		private static final String IS_BATCH = "$isBatch";
		private static final String PARAM_TYPE = "$type";

		@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object addType = this.getView().getFormShowParameter().getCustomParam("addType");
        if (addType != null && addType.equals("cus")) {
            // eventtype "1" is what later makes bizapp required in afterBindData and makes
            // updateGroup take the app from the bizapp field.
            this.getModel().setValue("eventtype", "1");
            // With no group, the user picks the app. Otherwise the app is looked up by the group's
            // number, because updateGroup numbers app groups with the app number.
            if(this.getModel().getDataEntity().getDynamicObject("group")==null){
                this.getView().setEnable(true, "bizapp");
            }else{
                DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", new QFilter("number", QCP.equals, this.getModel().getDataEntity().getDynamicObject("group").getString("number")).toArray());
                if(null!=app){
                    this.getModel().setValue("bizapp", app);
                }
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject group = this.getModel().getDataEntity().getDynamicObject("group");
        // For a loaded record that has a group but no app, the app is found by the group's number
        // and then locked. Nothing changes when no app has that number.
        if(group!=null && this.getModel().getDataEntity().get("bizapp")==null){
            DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",new QFilter("number", QCP.equals, group.getString("number")).toArray());
            if(app!=null){
                this.getModel().setValue("bizapp", app.get("id"));
                this.getView().setEnable(false,"bizapp");
            }
        }
        // Loaded and copied records both pass through checkDataParamRep so rows with a blank
        // config number are filled in.
        checkDataParamRep();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        checkDataParamRep();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The chosen operations and parameter rows belong to the previous business object, so they
        // are cleared on every change. Clearing the object also clears its number and name. The
        // operation list is then rebuilt for the new object.
        if (e.getProperty().getName().equals("bizobjectid")) {
            if(null==this.getModel().getValue("bizobjectid")){
                this.getModel().deleteEntryData("data_entry");
                this.getModel().setValue("bizobjectnumber",  null);
                this.getModel().setValue("bizobjectname", null);
            }
            this.getModel().setValue("operation", null);
            this.getModel().deleteEntryData("data_entry");
            this.buildMulComb();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing never prompts about unsaved changes.
        e.setCheckDataChange(false);
    }

    /**
     * Reads the operation metadata of the selected object's entity and keeps only entity
     * operations. Each item's caption is the localized name followed by the key in parentheses,
     * for example a "Save" operation with key "save" gives caption "Save(save)" and value "save".
     * With no object selected it leaves the existing items as they are.
     */
    private void buildMulComb() {
        if (null != this.getModel().getValue("bizobjectid")) {
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobjectid");
            List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(bizObject.getString("number"));
            Predicate<Map<String, Object>> predicate = operationMeta -> OperationTypeCache.isEntityOperation((String) operationMeta.get("type"));
            Function<Map<String, Object>, ComboItem> mapper = operationMeta -> {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(LocaleString.fromMap((Map<String, String>) operationMeta.get("name")) + "(" + operationMeta.get("key") + ")"));
                comboItem.setValue((String) operationMeta.get("key"));
                return comboItem;
            };
            List<ComboItem> opList = dataEntityOperate.stream().filter(predicate).map(mapper).collect(Collectors.toList());
            MulComboEdit edit = this.getControl("operation");
            edit.setComboItems(opList);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.buildMulComb();
				// For custom events the app must be entered, matching the save-time handling in
				// updateGroup.
				if(this.getModel().getValue("eventtype").equals("1")){
					BasedataEdit edit = this.getControl("bizapp");
					edit.setMustInput(true);
				}
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Both api_addformobj and add_ref need a business object, so they are cancelled when none
        // is selected.
        if (args.getSource() instanceof Donothing) {
            if ( (((Donothing) args.getSource()).getOperateKey().equals("api_addformobj") || ((Donothing) args.getSource()).getOperateKey().equals("add_ref")) && null == this.getModel().getValue("bizobjectid")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象。", "KemOpenEventBasePlugin_0", "isc-kem-formplugin"));
                args.setCancel(true);
            }
        }else if (args.getSource() instanceof Save) {
            // For non-custom events the stored operation value, as a string, is capped at 200
            // characters; a longer value cancels the save before any group is created.
            if (!this.getModel().getValue("eventtype").equals("1")){
                String operation = this.getModel().getValue("operation").toString();
                if (operation.length() > 200){
                    this.getView().showTipNotification(ResManager.loadKDString("“操作”仅支持200个字符，请修改后再保存。", "KemOpenEventBasePlugin_2", "isc-kem-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // The group is resolved or created here, before saving, so the group field set by
            // updateGroup is part of the saved record.
            updateGroup(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        if (opKey.equals("save")) {

        } else if (opKey.equals("api_addformobj")) {
            // Opens kem_eventconfigs modally with the entity number, the current parameter rows
            // and a context entry describing the object. A model type containing the lowercase
            // text "bill" is sent as RefbillField and anything else as BasedataField.
            DynamicObject entity = (DynamicObject) this.getModel().getValue("bizobjectid");
            String entityNumber = entity.getString("number");
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("kem_eventconfigs");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("entitynumber", entityNumber);
            formShowParameter.setCustomParam("configfields", getConfigFields());
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "eventConfigCallback"));
            DynamicObject bizObj = (DynamicObject) this.getModel().getValue("bizobjectid");


            List<Map<String, Object>> data = new ArrayList<>();

            Map<String, Object> aMap = new HashMap<>();
            aMap.put("_Type_", bizObj.getString("modeltype").contains("bill") ? "RefbillField" : "BasedataField");
            aMap.put("Id", bizObj.get("id"));
            aMap.put("Name", bizObj.getString("name"));
            aMap.put("BaseEntityId", bizObj.getString("dentityid"));

            data.add(aMap);
            formShowParameter.setCustomParam("context", data);

            this.getView().showForm(formShowParameter);
        } else if (opKey.equals("add_ref")) {

        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String callBackID = event.getActionId();
        if ("eventConfigCallback".equals(callBackID)) {
            // The configuration form's return value is not read here; only the data_entry grid is
            // redrawn.
            this.getView().updateView("data_entry");
        }
    }

    /**
     * Returns one map per data_entry row, in row order. A custom row gives an empty map, so list
     * positions still match the rows. configname is converted to a string when present.
     */
    private List<Map<String, Object>> getConfigFields() {
        List<Map<String, Object>> configFields = new ArrayList<>();
        DynamicObjectCollection fields = this.getModel().getEntryEntity("data_entry");

        for (DynamicObject field : fields) {
            Map<String, Object> map = new HashMap<>();
            if (!field.getBoolean("iscustom")) {
                map.put("configname", field.get("configname") == null ? null : field.get("configname").toString());
                map.put("confignumber", field.get("confignumber"));
                map.put("istransfer", field.get("istransfer"));
            }
            configFields.add(map);
        }
        return configFields;
    }
    /**
     * The app comes from the bizapp field for custom events and from the business object's
     * bizappid otherwise. If no group has the app's number (or it has id 0), the cloud group is
     * created when missing under the KemOpenEvt root, then an app group is created under it. The
     * group field ends up set to the new group's id, the existing group's id, or null when neither
     * is available.
     */
    private void updateGroup(BeforeDoOperationEventArgs args) {
        DynamicObject bizapp = null ;
        if(this.getModel().getValue("eventtype").equals("1")){
            bizapp = this.getModel().getDataEntity().getDynamicObject("bizapp");
            // An empty app is left to the save's required-field check.
            if(null == bizapp){
                return;
            }
        }else{
            DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobjectid");
            bizapp = bizObject.getDynamicObject("bizappid");
        }
        OperationResult groupOperationResult = null ;
        DynamicObject groupData = QueryServiceHelper.queryOne("kem_eventgroup", "id,number,longnumber", new QFilter("number", QCP.equals, bizapp.get("number")).toArray());
        if (null == groupData || groupData.get("Id").equals(0L)) {
            DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", new QFilter("Id", QCP.equals, bizapp.getPkValue()).toArray());
            String cloudNumber = app.getString("bizcloud.number");

            ILocaleString cloudName = app.getDynamicObject("bizcloud").getLocaleString("name");
            DynamicObject cloud = QueryServiceHelper.queryOne("kem_eventgroup", "id,number", new QFilter("number", QCP.equals, cloudNumber).toArray());
            Object cloudGroupId = null ;
            DynamicObject source = (DynamicObject) this.getModel().getValue("datasourceid");
            if(cloud==null){
                DynamicObject group = BusinessDataServiceHelper.newDynamicObject("kem_eventgroup");
                group.set("number", cloudNumber);
                group.set("name", cloudName);
                group.set("datasourceid", source);
                String longnumber = "KemOpenEvt."+cloudNumber;
                group.set("longnumber", longnumber);
                // Group ids are derived from the long number: the absolute value of a 64-bit
                // murmur hash of its bytes, so the same long number always gives the same id.
                long id = Math.abs(Hash.mur64(longnumber.getBytes()));
                group.set("id", id);
                DynamicObject rootGroup = QueryServiceHelper.queryOne("kem_eventgroup", "id,number", new QFilter("number", QCP.equals, "KemOpenEvt").toArray());
                // The new cloud group is attached to the KemOpenEvt root group, looked up by
                // number.
                group.set("parent", rootGroup.get("id") );
                group.set("status", "C");
                group.set("enable", "1");
                group.set("isleaf", Boolean.FALSE);
                Object[] operationResult = SaveServiceHelper.save(new DynamicObject[] {group});
                // The first element returned by the save is kept as the cloud group reference for
                // the app group's parent.
                cloudGroupId = operationResult[0];

            }
            if(cloudGroupId==null && null!=cloud){
                cloudGroupId=cloud.get("Id");
            }
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject("kem_eventgroup");
            group.set("number", bizapp.get("number"));
            group.set("name", bizapp.get("name"));
            // There is no separator between the cloud number and the app number: cloud "C1" and
            // app "A1" give "KemOpenEvt.C1A1", while the cloud group's own long number is
            // "KemOpenEvt.C1".
            String longnumber = "KemOpenEvt."+cloudNumber+bizapp.get("number");
            group.set("longnumber", longnumber);
            long id = Math.abs(Hash.mur64(longnumber.getBytes()));
            group.set("id", id);
            group.set("datasourceid", source);
            // An existing cloud group's id is a Long and is loaded into a full object before being
            // used as parent; a value returned by the save above is set unchanged.
            if(cloudGroupId instanceof Long){
								cloudGroupId = BusinessDataServiceHelper.loadSingle(cloudGroupId,"kem_eventgroup");
            }
            group.set("parent", cloudGroupId);
            group.set("status", "C");
            group.set("enable", "1");
            group.set("isleaf", Boolean.FALSE);
            // The result of this save decides below whether the new group's id is used.
            groupOperationResult = SaveServiceHelper.saveOperate("kem_eventgroup", new DynamicObject[] {group}, null);
            System.out.println(groupOperationResult.getSuccessPkIds());
        }
        Object id = null;

        if(null!=groupOperationResult && groupOperationResult.isSuccess()){
            id = groupOperationResult.getSuccessPkIds().get(0);
        }else if ( null!=groupData ){
            id=groupData.get("Id");
        }
        this.getModel().setValue("group", id);
    }
		/**
		 * Runs only when at least one row has an empty config number. In that case every row's
		 * number is rebuilt, not just the blank ones, and the view is then refreshed from the
		 * updated cache.
		 */
		private void checkDataParamRep(){
				DynamicObjectCollection dataEntries = this.getModel().getEntryEntity("data_entry");
				List<DynamicObject> datas =  dataEntries.stream().filter(node -> node.getString("confignumber").isEmpty()).collect(Collectors.toList());
				if(datas.size() <=0){
						return;
				}
				generateFullNumbers(dataEntries);
				this.getModel().updateEntryCache(dataEntries);
				this.getView().updateView("data_entry");
		}

	private static void generateFullNumbers(DynamicObjectCollection data) {
			for (DynamicObject node : data) {
					generateFullNumber(node, data);
			}
	}
	/**
	 * Root rows (pid 0) take their parameter name, except that "id" becomes "PrimaryKey". Child
	 * rows append their name to the parent's number: root "order", child "line", grandchild "qty"
	 * give order, order.line, order.line.qty. Rows are rewritten in collection order; a parent is
	 * recomputed first only when its number is null. A row whose parent is not found keeps its old
	 * number.
	 */
	private static void generateFullNumber(DynamicObject node, DynamicObjectCollection data) {
			if (node.getLong("pid") == 0L) {
					node.set("confignumber", node.getString("paraname"));
					if(node.getString("paraname").equals("id")){
							node.set("confignumber", "PrimaryKey");
					}
			} else {
					DynamicObject parent = findParent(node.getLong("pid"), data);
					if (parent != null) {
							if(parent.getString("confignumber")==null){
									generateFullNumber(parent, data);
							}
							node.set("confignumber", parent.getString("confignumber") + "." + node.getString("paraname"));
					}
			}
	}
	/**
	 * Linear scan by row id; returns null when no row has that id.
	 */
	private static DynamicObject findParent(Long pid, DynamicObjectCollection data) {
			for (DynamicObject node : data) {
					if (node.getLong("id") == pid) {
							return node;
					}
			}

			return null;
	}
}
