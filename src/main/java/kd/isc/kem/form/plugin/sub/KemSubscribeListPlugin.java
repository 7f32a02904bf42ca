/*
 * Drives a subscription list whose bill form is either kem_subscribe or kem_subscribe_src;
 * isSrcData tells the two apart. When the list is opened with a "subid" parameter, it shows only
 * rows whose founderid equals subid. The history button opens such a list. Opening an existing
 * record in certain states swaps the form id shown. Toolbar buttons open log and history tabs for
 * a single selected row. beforeDoOperation blocks submit, unsubmit and copy for unsuitable
 * records, and for delete it stores the founder ids in the page cache.
 */
package kd.isc.kem.form.plugin.sub;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.Copy;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.except.IscBizException;

public class KemSubscribeListPlugin extends AbstractListPlugin {

	private static final Log LOGGER = LogFactory.getLog(KemSubscribeListPlugin.class);
    
	private static final String FORM_KEM_SUBSCRIBE_INH = "kem_subscribe_src_inh";
	private static final String FORM_KEM_LOG = "kem_log";
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	
	private static final String FEATURE_NUMBER = "KEM";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		try {
			// checkLicenseState signals a missing licence by throwing IscBizException. The tip and
			// the apply form are shown, but the list still opens.
			GrayFeatureUtil.checkLicenseState(FEATURE_NUMBER);
		} catch (IscBizException ex) {
			getView().showTipNotification(ex.getLocalizedMessage());
			GrayFeatureUtil.showApplyFormWhenNoLicense(this, FEATURE_NUMBER, ResManager.loadKDString("事件网格", "KemEventListPlugin_10", ISC_KEM_FORMPLUGIN, new Object[0]), ResManager.loadKDString("事件网格灰度特性申请", "KemEventListPlugin_11", ISC_KEM_FORMPLUGIN, new Object[0]));
		}
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		Object subid = this.getView().getFormShowParameter().getCustomParam("subid");
		if (null != subid) {
			// Setting the founderid fast-filter default makes the filter panel show the same
			// restriction that setFilter adds to the query.
			for (FilterColumn col : args.getFastFilterColumns()) {
				if (col.getFieldName().equals("founderid")) {
					col.setDefaultValue(subid.toString());
				}
			}
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
        Object subid = this.getView().getFormShowParameter().getCustomParam("subid");
        if (null != subid) {
        	// For example, subid 1001 limits the list to rows with founderid = 1001.
        	e.getQFilters().add( new QFilter("founderid", "=", subid) );
        }
	}
	
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
        // Only existing records that are not being opened in add-new mode are checked. The
        // record's status is read from the form being opened.
        if (null != e.getParameter().getPkId() && !e.getParameter().getBillStatus().equals(BillOperationStatus.ADDNEW)) {
        	DynamicObject sub = QueryServiceHelper.queryOne(e.getParameter().getFormId(), "status", new QFilter("id", "=", e.getParameter().getPkId()).toArray());
        	// queryOne's result is dereferenced, so the record must exist. For status B or F, the
        	// src list opens kem_subscribe_src_inh and the other list opens kem_subscribe_inh.
        	if (sub.getString("status").equals("B") || sub.getString("status").equals("F")) {
        		e.getParameter().setFormId(isSrcData() ? FORM_KEM_SUBSCRIBE_INH : "kem_subscribe_inh");
        	}
        }
	}
	
	@Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt); 
        
        if (evt.getItemKey().equals(FORM_KEM_LOG) || evt.getItemKey().equals("hisversion")) {
        	Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
            // With no selection the click is cancelled. With several rows only a tip is shown, and
            // itemClick then does nothing because it requires exactly one row.
            if (pks.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KemEventListPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            } else if (pks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请勾选单条记录。", "KemSubscribeListPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
            }
        }
    }
    
    @Override
	public void itemClick(ItemClickEvent evt) {
    	super.itemClick(evt);
    	Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
        // 查看订阅日志
        if (evt.getItemKey().equals(FORM_KEM_LOG)) {
            if (pks.length == 1) {
            	ListShowParameter showParameter = new ListShowParameter();
    			showParameter.setBillFormId("kem_log_bill");
    			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    			// The page id joins the list's page id, the item key and the primary key, e.g.
    			// "L1" + "kem_log" + "1001" gives "L1kem_log1001", so each record and button pair
    			// gets its own id.
    			showParameter.setPageId(this.getView().getPageId() + evt.getItemKey() + pks[0]);
    			// The selected key is passed as subid; this plugin's setFilter and
    			// filterContainerInit read that parameter to restrict rows by founderid.
    			showParameter.setCustomParam("subid", this.getSelectedRows().get(0).getPrimaryKeyValue());
    			this.getView().showForm(showParameter);
            }
        } else if (evt.getItemKey().equals("hisversion")) {
            if (pks.length == 1) {
            	//先判断是否存在历史数据，不存在，则提示：暂无历史数据
            	boolean isHasHis = QueryServiceHelper.exists("kem_subscribe", new QFilter("founderid", "=", this.getSelectedRows().get(0).getPrimaryKeyValue()).toArray());
            	if (!isHasHis) {
            		this.getView().showTipNotification(ResManager.loadKDString("暂无历史数据。", "KemSubscribeListPlugin_4", ISC_KEM_FORMPLUGIN, new Object[0]));
            		return;
            	}
            	
            	ListShowParameter showParameter = new ListShowParameter();
    			showParameter.setBillFormId("kem_subscribe");
    			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    			showParameter.setPageId(this.getView().getPageId() + evt.getItemKey() + pks[0]);
    			showParameter.setCustomParam("subid", this.getSelectedRows().get(0).getPrimaryKeyValue());
    			this.getView().showForm(showParameter);
            }
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        
        if (args.getSource() instanceof Submit || args.getSource() instanceof UnSubmit || args.getSource() instanceof Copy) {
            // Several selected rows cancel the operation. With no selection, none of the checks
            // below run.
            if (args.getListSelectedData().size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请勾选单条记录。", "KemSubscribeListPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            }
            else if (args.getListSelectedData().size() == 1) {
                Object pk = args.getListSelectedData().get(0).getPrimaryKeyValue();
                // The record is loaded from kem_subscribe or kem_subscribe_src, matching the list
                // being shown.
                DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache(pk, "kem_subscribe" + (isSrcData() ? "_src" : ""));
                // A non-null srcsubtype other than "0" blocks the operation, with a message that
                // names the operation.
                if (null != sub.getString("srcsubtype") && !sub.getString("srcsubtype").equals("0")) {
                	String msg = "";
                	if (args.getSource() instanceof Submit) {
                		msg = ResManager.loadKDString("非手工创建的订阅数据，不允许发布。", "KemSubscribeListPlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]);
                	} else if (args.getSource() instanceof UnSubmit) {
                		msg = ResManager.loadKDString("非手工创建的订阅数据，不允许撤销。", "KemSubscribeListPlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]);
                	} else if (args.getSource() instanceof Copy) {
                		msg = ResManager.loadKDString("非手工创建的订阅数据，不允许复制。", "KemSubscribeListPlugin_7", ISC_KEM_FORMPLUGIN, new Object[0]);
                	} else {
                		msg = ResManager.loadKDString("非手工创建的订阅数据，不允许执行操作。", "KemSubscribeListPlugin_8", ISC_KEM_FORMPLUGIN, new Object[0]);
                	}
                	
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
                
                // A subscription with no target_entry rows cannot be submitted, unsubmitted or
                // copied.
                if (sub.getDynamicObjectCollection("target_entry").size() <= 0) {
                	this.getView().showTipNotification(ResManager.loadKDString("请至少维护一个事件目标。", "KemSubscribeBasePlugin_9", ISC_KEM_FORMPLUGIN, new Object[0]));
                	args.setCancel(true);
                	return;
                }
                
                //触发类型-事件触发
                if (sub.get("triggertype").equals("1") && null != sub.get("eventid")) {
                	DynamicObject event = sub.getDynamicObject("eventid");
                	if (event.getString("enable").equals("0")) {
                		this.getView().showTipNotification(ResManager.loadKDString("订阅的事件为禁用状态，请先启用事件再发布订阅。", "KemEventBasePlugin_12", ISC_KEM_FORMPLUGIN, new Object[0]));
                		args.setCancel(true);
                	}
                }
                
                // Submit is refused for status B and UnSubmit is refused for status A. Any other
                // status passes.
                if (args.getSource() instanceof Submit && sub.getString("status").equals("B")) {
                	this.getView().showTipNotification(ResManager.loadKDString("数据状态必须是草稿才能发布。", "KemSubscribeListPlugin_5", ISC_KEM_FORMPLUGIN, new Object[0]));
                	args.setCancel(true);
                } else if (args.getSource() instanceof UnSubmit && sub.getString("status").equals("A")) {
                	this.getView().showTipNotification(ResManager.loadKDString("数据状态必须是已发布才能撤销。", "KemSubscribeListPlugin_6", ISC_KEM_FORMPLUGIN, new Object[0]));
                	args.setCancel(true);
                }
            }
        } else if (args.getSource() instanceof Delete) {
            Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
            // Every selected record is loaded. The first one with a non-"0" srcsubtype cancels the
            // whole delete.
            Map<Object, DynamicObject> subs = BusinessDataServiceHelper.loadFromCache(pks, "kem_subscribe" + (isSrcData() ? "_src" : ""));
            Set<String> founderids = new HashSet<String>();
            for (DynamicObject sub : subs.values()) {
                if (null != sub.getString("srcsubtype") && !sub.getString("srcsubtype").equals("0")) {
                	this.getView().showTipNotification(ResManager.loadKDString("非手工创建的订阅数据，不允许删除。", "KemSubscribeListPlugin_3", ISC_KEM_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                } else if (null != sub.get("founderid") && sub.getLong("founderid") != 0) {
                	// Only a non-null, non-zero founderid is collected, as a string. The set
                	// removes duplicates.
                	founderids.add(sub.getString("founderid"));
                }
            }
            
            if (founderids.size() > 0) {
            	// Founder ids 11 and 12 are stored as "11,12", in HashSet order. Nothing is
            	// written when the set is empty.
            	this.getPageCache().put("founderids", String.join(",", founderids));
            }
        }
    }
    
    @Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (key.equals("delete")) {
        	
        } else if(key.equals("submit")) {
        	
        } else if (key.equals("unsubmit")) {
        	
        }
	}
    
    private boolean isSrcData() {
    	// The cast requires a list show parameter. The method returns true only for the
    	// kem_subscribe_src bill form.
    	ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
    	return showParameter.getBillFormId().equals("kem_subscribe_src");
    }
}
