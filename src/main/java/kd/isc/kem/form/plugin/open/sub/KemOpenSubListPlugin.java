/*
 * Backs the list of open-event subscriptions (entity kem_sub_open) with a licence gate, toolbar
 * handling and pre-delete bookkeeping. When a new page is created it may run the gray-feature
 * licence check and, on failure, offer the application form instead of failing. The toolbar keys
 * "hisversion" and "log" are checked for a selection in beforeItemClick, and itemClick then opens
 * the open-event log list for a single selected record. Before a Delete runs, the founder ids of
 * the selected rows are collected into the page cache under "founderids".
 */
package kd.isc.kem.form.plugin.open.sub;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Delete;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.common.util.KemLicenseUtil;

public class KemOpenSubListPlugin extends AbstractListPlugin {


    private static final Log LOGGER = LogFactory.getLog(KemOpenSubListPlugin.class);
    private static final String ID = "Id";

    private static final String KEY_NUMBER = "number";
    /**
     * 订阅表单
     */
    private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe";

    /**
     * Entity loaded in beforeDoOperation to read the founder ids of rows about to be deleted.
     */
    private static final String FORM_KEM_SUB_OPEN = "kem_sub_open";
    /**
     * 功能(开放事件)的灰度码
     */
    private static final String FEATURE_NUMBER = "KemOpenEvent";
    private static final String KEY_STATUS = "status";
    /**
     * Resource project name passed to ResManager.loadKDString so the tip and form titles are
     * looked up in this module's resources.
     */
    public static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The check only runs when the gray-licence switch is on. A failed check raises
        // IscBizException, which is caught and shown as a tip followed by the apply form, so the
        // list page still opens.
        if (KemLicenseUtil.isEnableOpenEventGrayLicense()) {
            try {
                GrayFeatureUtil.checkLicenseState(FEATURE_NUMBER);
            } catch (IscBizException bizEx) {
                getView().showTipNotification(bizEx.getLocalizedMessage());
                GrayFeatureUtil.showApplyFormWhenNoLicense(this, FEATURE_NUMBER, ResManager.loadKDString("开放事件", "KemOpenEventListPlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]), ResManager.loadKDString("开放事件灰度特性申请", "KemOpenEventListPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    @Override
    public void filterContainerInit(final FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.getView().getFormShowParameter().getCustomParam("sub_openid");
    }

    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        this.getView().getFormShowParameter().getCustomParam("sub_openid");
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only "hisversion" and "log" are checked. With no row selected the click is cancelled.
        // With two or more rows only a tip is shown and the click goes on to itemClick.
        if (!evt.getItemKey().equals("tbldel")) {
            if (evt.getItemKey().equals("hisversion") || evt.getItemKey().equals("log")) {
                final Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
                if (pks.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KemEventListPlugin_1", "isc-kem-formplugin", new Object[0]));
                    evt.setCancel(true);
                } else if (pks.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请勾选单条记录。", "KemSubscribeListPlugin_1", "isc-kem-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        // The log list opens only when exactly one row is selected. Its page id joins the current
        // page id, the item key and the row's primary key, so each record gets a distinct id.
        final Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
        if (!evt.getItemKey().equals("hisversion")) {
            if (evt.getItemKey().equals("log")) {
                if (pks.length == 1) {
                    final ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("kem_open_log_bill");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setPageId(this.getView().getPageId() + evt.getItemKey() + pks[0]);
                    // The log list receives the selected row's number, not its primary key, under
                    // "subid".
                    showParameter.setCustomParam("subid", this.getSelectedRows().get(0).getNumber());
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Delete operations are handled. A founderid is kept only when it is present and
        // non-zero. The set removes duplicates, so rows with founders 5, 5 and 7 are stored as
        // "5,7" (order follows HashSet iteration). Nothing is written to the cache when no row has
        // a founder.
        if (args.getSource() instanceof Delete) {
            final Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
            final Map<Object, DynamicObject> subs = BusinessDataServiceHelper.loadFromCache(pks, FORM_KEM_SUB_OPEN);
            Set<String> founderids = new HashSet<String>();
            for (DynamicObject sub : subs.values()) {
                if (null != sub.get("founderid") && sub.getLong("founderid") != 0L) {
                    founderids.add(sub.getString("founderid"));
                }
            }
            if (founderids.size() > 0) {
                this.getPageCache().put("founderids", String.join(",", founderids));
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String key = args.getOperateKey();
        if (!key.equals("submit") || !args.getOperationResult().isSuccess()) {
            if (key.equals("unsubmit")) {
                if (args.getOperationResult().isSuccess()) {
                }
            } else if (key.equals("delete")) {
            }
        }
    }
}
