/*
 * Shows the open-event tree list and keeps its data consistent. At initialization it hides the
 * new, delete and edit buttons and limits the tree to records whose data source number is
 * "KemOpenEvt". When new data is created, it first makes sure a database link is attached to a
 * preset data source, then checks the gray-feature license. A toolbar click on "tblnew_cus" stores
 * "addType" in the page cache, which beforeShowBill then forwards to the opened bill and removes.
 * Disabling is refused while an active subscription exists, and successful disable, enable or
 * delete operations clear the event service cache.
 */
package kd.isc.kem.form.plugin.open.event;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.common.util.KemLicenseUtil;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.core.event.KemEventFactory;

/**
 * The type Kem open event list plugin.
 *
 */
public class KemOpenEventListPlugin extends AbstractTreeListPlugin {

    private static final String BTN_NEW = "btnnew";
    private static final String BTN_DEL = "btndel";
    private static final String BTN_EDIT = "btnedit";
    private static final String TBL_CHANGEGROUP = "changegroup";
    private static final String ID = "Id";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_LEVEL = "level";

    private static final String KEY_NEW = "new";
    private static final String KEY_GROUP = "group";

    private static final String FORM_KEM_EVENTGROUP = "kem_eventgroup";
    private static final String FORM_KEM_EVENTGUIDE = "kem_eventguide";
    private static final String FORM_KEM_EVENT = "kem_event";

    private static final String TREE_PARENT_ID = "tree_parent_id";

    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    private static final String FEATURE_NUMBER = "KemOpenEvent";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The literal keys match the BTN_NEW, BTN_DEL and BTN_EDIT values.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btndel", "btnedit"});
        // The filter goes on the tree filter once, at initialization, so every later tree load
        // carries it without re-adding it.
        this.getTreeModel().getTreeFilter().add(new QFilter("datasourceid.number", "=", "KemOpenEvt"));

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {

        super.beforeShowBill(e);
        // The null check comes before equals so a missing cache entry is skipped. Removing the key
        // after forwarding it keeps a later ordinary new or open from inheriting "cus".
        if (getPageCache().get("addType") != null && getPageCache().get("addType").equals("cus")) {
            e.getParameter().setCustomParam("addType", "cus");
            getPageCache().remove("addType");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The data-source setup runs before the license check, so it happens even when the license
        // check then fails.
        super.afterCreateNewData(e);
        // 补充前置数据
        doExistsDataBase();

        // 灰度许可
        if (KemLicenseUtil.isEnableOpenEventGrayLicense()) {
            try {
                // A failed license state surfaces as IscBizException. It is caught so the list
                // still opens, showing the message and the gray-feature application form.
                GrayFeatureUtil.checkLicenseState(FEATURE_NUMBER);
            } catch (IscBizException e1) {
                this.getView().showTipNotification(e1.getLocalizedMessage());

                GrayFeatureUtil.showApplyFormWhenNoLicense(this, "KemOpenEvent",
                        ResManager.loadKDString("开放事件", "KemOpenEventListPlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]),
                        ResManager.loadKDString("开放事件灰度特性申请", "KemOpenEventListPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));

            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        String id = e.getNodeId().toString();
        // This is the same node id that beforeDoOperation clicks on Refresh. For it, the method
        // returns right after super, without touching the list filter.
        if (id.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            return;
        }
        // Only node "9" adds the "KemOpenEvt" condition to the tree list filter. Every other node
        // relies on the filters from super.
        if (id.equals("9")) {
            getTreeModel().getTreeListFilter().add(new QFilter("datasourceid.number", "=", "KemOpenEvt"));
        }
        getTreeListView().getTreeModel();

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        if (evt.getItemKey().equals("tbldisable")) {
            Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
            // With exactly one selected row, a cheap exists check is enough. Any subscription in
            // status "B" for that event cancels the disable.
            if (pks.length == 1) {
                QFilter qFilter = new QFilter("eventid.id", "=", pks[0]);
                qFilter.and(new QFilter("status", "=", "B"));
                if (QueryServiceHelper.exists("kem_subscribe", qFilter.toArray())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前事件已被订阅不可禁用，请先撤销对应订阅数据。", "KemEventBasePlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                }
            } else if (pks.length > 1) {
                // With several rows selected, the subscriptions are fetched so the message can
                // name every blocked event by number.
                QFilter qFilter = new QFilter("eventid.id", "in", pks);
                qFilter.and(new QFilter("status", "=", "B"));
                DynamicObjectCollection subs = QueryServiceHelper.query("kem_subscribe",
                        "Id,eventid.number,eventid.id", qFilter.toArray());
                if (null != subs && subs.size() > 0) {
                    // Grouping by event id lists each event once. For example, subscriptions S1
                    // and S2 on event 10 and S3 on event 11 give {10:[S1,S2], 11:[S3]}, and each
                    // group's first row supplies the number.
                    Map<Long, List<DynamicObject>> map = subs.stream()
                            .collect(Collectors.groupingBy(it -> it.getLong("eventid.id")));

                    StringBuilder msg = new StringBuilder();
                    for (Map.Entry<Long, List<DynamicObject>> row : map.entrySet()) {
                        msg.append(row.getValue().get(0).getString("eventid.number"));
                        // The numbers are joined by '、', so events E001 and E002 give
                        // "E001、E002".
                        msg.append('、');
                    }
                    // The map is non-empty here, so at least one trailing '、' exists to drop.
                    msg.setLength(msg.length() - 1);
                    String msgStr = String
                            .format(ResManager.loadKDString("禁用失败，编码:%s的事件已经在订阅中，请先撤销订阅数据修改事件信息。",
                                    "KemEventListPlugin_6", ISC_KEM_FORMPLUGIN, new Object[0]), msg.toString());
                    // The whole disable is cancelled, including selected events that have no
                    // subscription.
                    evt.setCancel(true);
                    this.getView().showMessage(msgStr);
                }
            }
        } else if (evt.getItemKey().equals("tblnew_cus")) {
            getPageCache().put("addType", "cus");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The cache is cleared only when one of these three operations succeeds, so the event
        // service reloads event definitions afterwards.
        if ((args.getOperateKey().equals("disable") || args.getOperateKey().equals("enable")
                || args.getOperateKey().equals("delete")) && args.getOperationResult().isSuccess()) {
            KemEventFactory.getEventService().clearCache();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // On Refresh, the tree is sent back to the fixed node, which treeNodeClick handles by
        // returning early.
        if (source instanceof Refresh) {

            TreeView treeView = this.getTreeListView().getTreeView();
            treeView.treeNodeClick(null, "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        }
    }

    /**
     * Runs only when no database link with the fixed id exists. It loads the fixed data source and
     * stops if that source's dblink still resolves to an existing link. Otherwise it attaches an
     * existing "self"-type link, or creates one with the fixed id and number PREINS_SELF, and then
     * saves the data source.
     */
    private void doExistsDataBase() {
        if (!QueryServiceHelper.exists("isc_database_link",
                new QFilter("id", "=", 896143281933550592L).toArray())) {
            // This lookup can return null when no "self"-type link exists; that case leads to the
            // creation branch below.
            DynamicObject link = QueryServiceHelper.queryOne("isc_database_link", "id",
                    new QFilter("database_type", "=", "self").toArray());
            DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(1838491180434783232L,
                    "isc_data_source");
            // 查询当前版本开放事件默认使用的数据源，若已经存在则不进行创建
            if (!ObjectUtil.isEmpty(dataSource.get("dblink"))) {
                boolean isExists = QueryServiceHelper.exists("isc_database_link",
                        new QFilter("id", "=", dataSource.getDynamicObject("dblink").getLong("id")).toArray());
                if (isExists) {
                    return;
                }
            }
            // A returned link with id 0 counts as absent, just like null.
            if (null != link && 0 != link.getLong("id")) {
                dataSource.set("dblink", link.get("id"));
            } else {
                DynamicObject linkNew = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
                linkNew.set("id", 896143281933550592L);
                linkNew.set("number", "PREINS_SELF");
                linkNew.set("name", new LocaleString(
                        ResManager.loadKDString("预置当前账套连接", "KemOpenEventListPlugin_2", ISC_KEM_FORMPLUGIN, new Object[0])));
                linkNew.set("database_type", "self");
                linkNew.set("isv", ResManager.loadKDString("kingdee.集成服务云", "KemOpenEventListPlugin_3", ISC_KEM_FORMPLUGIN,
                        new Object[0]));
                linkNew.set("creator", 0L);
                linkNew.set("status", 'C');
                linkNew.set("enable", '1');
                // The new link is saved before the data source so the dblink reference points at a
                // stored record.
                SaveServiceHelper.save(new DynamicObject[]{linkNew});
                dataSource.set("dblink", 896143281933550592L);
            }
            // The data source is saved on both branches, after dblink has been set.
            SaveServiceHelper.save(new DynamicObject[]{dataSource});
        }
    }


}
