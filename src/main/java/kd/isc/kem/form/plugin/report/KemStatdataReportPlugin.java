/*
 * Drives a statistics report whose grouping mode (date, data source, event, subscription or
 * detail) is picked in a list box, and opens the log list filtered from clicked cells. A list box
 * click stores the item id in the page cache under "type", saves the current user's column setting
 * for the report list, and refreshes the view. beforeQuery then reads the cached id and sends a
 * matching integer code as a custom query parameter. Hyperlink clicks read the same cached id and
 * the clicked row to build log filters and open the list in a new tab, while packageData uses it
 * to mark two columns as no-link keys in detail mode.
 */
package kd.isc.kem.form.plugin.report;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.isc.kem.common.util.StringUtil;

public class KemStatdataReportPlugin extends AbstractReportFormPlugin implements ListboxClickListener, HyperLinkClickListener {


    public static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
    /**
     * Integer codes sent to the query as the "type" custom parameter, one per list box item id;
     * beforeQuery maps any id other than the first four to DETAIL.
     */
    private static final Integer DATE = 0;
    private static final Integer DATASOURCE = 1;
    private static final Integer EVENT = 2;
    private static final Integer SUB = 3;
    private static final Integer DETAIL = 4;

    /**
     * 注册事件监听
     *
     * @param e e
     */
    @Override
    public void registerListener(EventObject e) {
        // Both listeners must be attached here so that list box clicks and report cell hyperlink
        // clicks reach this plugin's handlers.
        super.registerListener(e);
        Listbox listbox = this.getControl("listboxap");
        listbox.addListboxClickListener(this);
        ReportList reportlistap = this.getView().getControl("reportlistap");
        reportlistap.addHyperClickListener(this);
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        Map<String, Object> map = new HashMap<>(1);
        // Before the first list box click nothing has put "type" in the cache, so the map stays
        // empty and the query runs with no "type" entry.
        String type = this.getPageCache().get("type");
        if (null != type) {
            if (type.equals("date")) {
                map.put("type", DATE);
            } else if (type.equals("data_source")) {
                map.put("type", DATASOURCE);
            } else if (type.equals("event")) {
                map.put("type", EVENT);
            } else if (type.equals("sub")) {
                map.put("type", SUB);
            } else {
                // Reached for "detail" and for any other non-null id, so an unexpected id is
                // queried as DETAIL (4).
                map.put("type", DETAIL);
            }
        }
        queryParam.setCustomParam(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Listbox listbox = this.getControl("listboxap");
        // The item ids built here are the keys that beforeQuery, setTableFieldVisible, packageData
        // and hyperLinkClick compare against, so renaming one means changing every comparison.
        List<ListboxItem> items = new ArrayList<>();
        ListboxItem item1 = new ListboxItem();
        item1.setId("date");
        item1.setContent(ResManager.loadKDString("日期", "KemStatdataReportPlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]));
        items.add(item1);
        ListboxItem item2 = new ListboxItem();
        item2.setId("data_source");
        item2.setContent(ResManager.loadKDString("来源数据源", "KemStatdataReportPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
        items.add(item2);
        ListboxItem item3 = new ListboxItem();
        item3.setId("event");
        item3.setContent(ResManager.loadKDString("事件", "KemStatdataReportPlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]));
        items.add(item3);
        ListboxItem item4 = new ListboxItem();
        item4.setId("sub");
        item4.setContent(ResManager.loadKDString("订阅", "KemStatdataReportPlugin_3", ISC_KEM_FORMPLUGIN, new Object[0]));
        items.add(item4);
        ListboxItem item5 = new ListboxItem();
        item5.setId("detail");
        item5.setContent(ResManager.loadKDString("明细", "KemStatdataReportPlugin_4", ISC_KEM_FORMPLUGIN, new Object[0]));
        items.add(item5);
        listbox.addItems(items);
        // Applies the date layout to the columns at page creation, but does not put "date" in the
        // page cache, so beforeQuery still sees no type until an item is clicked.
        setTableFieldVisible("date");
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        String key = event.getItemId();
        // The column setting is saved and the type cached before the refresh, so the reloaded
        // report reads the new columns and beforeQuery sends the new code.
        setTableFieldVisible(key);
        this.getPageCache().put("type", key);
        ReportView view = (ReportView) this.getView();
        view.refresh();
    }

    /**
     * 设置默认隐藏
     *
     * @param boxItemId key
     */
    private void setTableFieldVisible(String boxItemId) {
        // Each branch lists the columns set to TRUE, which the method's own comment calls hidden
        // by default; columns not listed keep no entry in the saved map.
        Map<String, Boolean> map = new HashMap<>(12);
        if (boxItemId.equals("date")) {
            map.put("eventname", Boolean.TRUE);
            map.put("eventnumber", Boolean.TRUE);
            map.put("subname", Boolean.TRUE);
            map.put("subnumber", Boolean.TRUE);
            map.put("datasourcenumber", Boolean.TRUE);
            map.put("datasourcename", Boolean.TRUE);
        } else if (boxItemId.equals("data_source")) {
            map.put("date", Boolean.TRUE);
            map.put("eventname", Boolean.TRUE);
            map.put("eventnumber", Boolean.TRUE);
            map.put("subname", Boolean.TRUE);
            map.put("subnumber", Boolean.TRUE);
            map.put("evttriggersuccnt", Boolean.TRUE);
            map.put("evttriggerfailcnt", Boolean.TRUE);
            map.put("succ1", Boolean.TRUE);
        } else if (boxItemId.equals("event")) {
            map.put("date", Boolean.TRUE);
            map.put("subname", Boolean.TRUE);
            map.put("subnumber", Boolean.TRUE);
            map.put("datasourcename", Boolean.TRUE);
            map.put("datasourcenumber", Boolean.TRUE);
            map.put("evttriggersuccnt", Boolean.TRUE);
            map.put("evttriggerfailcnt", Boolean.TRUE);
            map.put("succ1", Boolean.TRUE);
        } else if (boxItemId.equals("sub")) {
            map.put("date", Boolean.TRUE);
            map.put("eventname", Boolean.TRUE);
            map.put("eventnumber", Boolean.TRUE);
            map.put("datasourcename", Boolean.TRUE);
            map.put("datasourcenumber", Boolean.TRUE);
            map.put("evttriggersuccnt", Boolean.TRUE);
            map.put("evttriggerfailcnt", Boolean.TRUE);
            map.put("succ1", Boolean.TRUE);
        } else {
            map.put("evttriggersuccnt", Boolean.TRUE);
            map.put("evttriggerfailcnt", Boolean.TRUE);
            map.put("succ1", Boolean.TRUE);
        }
        // The map is saved as a Base64 string under one fixed key for the current user, so it
        // replaces whatever layout that user had saved for this report list.
        UserConfigServiceHelper.setSetting(RequestContext.get().getCurrUserId(), "kem_statdata_report_reportlistap_reportcolumnsmap",
                SerializationUtils.serializeToBase64(map));
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (null != this.getPageCache().get("type")) {
            // Only in detail mode are these two keys added, marking the third app number and API
            // URL columns as no-link keys for this package step.
            if (this.getPageCache().get("type").equals("detail")) {
                e.getNoLinkKey().add("thirdappnumber");
                e.getNoLinkKey().add("apiurl");
            }
        }
    }


    /**
     * 查看详情
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();

        String type = this.getPageCache().get("type");

        // A date cell outside detail mode opens logs whose opdate falls in that day: a row date D
        // gives D inclusive to D plus one day exclusive, with an empty log time filter.
        if ("date".equals(fieldName) && !"detail".equals(type)) {

            Date startDate = hyperLinkClickEvent.getRowData().getDate("date");
            // 获取结束日期
            Date endDate = DateUtil.getDateAdd(startDate, Calendar.DAY_OF_MONTH, 1);
            QFilter filter = new QFilter("opdate", ">=", startDate).and(new QFilter("opdate", "<", endDate));

            kemLogBillList(this, Collections.singletonList(filter), "");
        } else if ("date".equals(fieldName) && "detail".equals(type)) {
            Date startDate = hyperLinkClickEvent.getRowData().getDate("date");
            // 获取结束日期
            Date endDate = DateUtil.getDateAdd(startDate, Calendar.DAY_OF_MONTH, 1);
            QFilter filter = new QFilter("opdate", ">=", startDate).and(new QFilter("opdate", "<", endDate));

            // In detail mode the day filter is further narrowed by the row's API id and third app
            // number, each only when the row value is not empty.
            String apiId = hyperLinkClickEvent.getRowData().getString("apiid.id");
            if (StringUtil.isNotEmpty(apiId)) {
                filter.and(new QFilter("apiid", "=", apiId));
            }
            String number = hyperLinkClickEvent.getRowData().getString("thirdid.number");
            if (StringUtil.isNotEmpty(number)) {
                filter.and(new QFilter("thirdappname", "=", number));
            }
            kemLogBillList(this, Collections.singletonList(filter), "");
        } else if ("apiurl".equals(fieldName)) {
            // If the row has no API id nothing opens; otherwise the log list gets the API id
            // filter plus a time code mapped from the report's own time filter.
            String apiId = hyperLinkClickEvent.getRowData().getString("apiid.id");
            if (StringUtil.isNotEmpty(apiId)) {
                QFilter filter = new QFilter("apiid", "=", apiId);
                kemLogBillList(this, Collections.singletonList(filter), getLogTimeFilter());
            }
        } else if ("thirdappnumber".equals(fieldName)) {
            // The row's third app number is matched against the log field thirdappname, the same
            // field the detail date branch filters on.
            String number = hyperLinkClickEvent.getRowData().getString("thirdid.number");
            if (StringUtil.isNotEmpty(number)) {
                QFilter filter = new QFilter("thirdappname", "=", number);
                kemLogBillList(this, Collections.singletonList(filter), getLogTimeFilter());
            }
        }
    }

    private String getLogTimeFilter() {
        // Takes only the first QFilter of the current report query and reads its value as text; it
        // is expected to be the report's time option.
        List<QFilter> qFilters = this.getQueryParam().getFilter().getQFilters();
        if (CollectionUtil.isNotEmpty(qFilters)) {
            String curReportTimeFilter = qFilters.get(0).getValue().toString();
            if (StringUtil.isNotEmpty(curReportTimeFilter)) {
                // 将报表的时间过滤项转换为日志列表的时间过滤编码
                switch (curReportTimeFilter) {
                    case "1":
                        return KemLogTimeFilterEnum.TODAY.getCode();
                    case "2":
                        return KemLogTimeFilterEnum.THISWEEK.getCode();
                    case "3":
                        return KemLogTimeFilterEnum.PAST_MONTH.getCode();
                    default:
                        return KemLogTimeFilterEnum.PAST_THREE_MONTH.getCode();
                }
            } else {
                // 如果时间项状态丢失，默认本周
                return KemLogTimeFilterEnum.THISWEEK.getCode();
            }

        } else {
            // With no report filters at all the log list also defaults to this week, the same as
            // an empty first value.
            return KemLogTimeFilterEnum.THISWEEK.getCode();
        }
    }


    /**
     * Opens the openapi_log_data list in a new main tab through the view of the given form, with
     * the given filters, the time code as "logTimeFilter" and "apiReport" set to "true".
     */
    public static void kemLogBillList(AbstractFormPlugin form, List<QFilter> filters, String logTimeFilter) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("openapi_log_data");
        param.setFormId("BOS_LIST");
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // An empty string is passed for date cell clicks, since those already carry an explicit
        // opdate range.
        param.setCustomParam("logTimeFilter", logTimeFilter);
        param.setCustomParam("apiReport", "true");
        param.setCaption(ResManager.loadKDString("事件日志", "KemStatdataReportPlugin_5", ISC_KEM_FORMPLUGIN, new Object[0]));
        form.getView().showForm(param);
    }

    /**
     * 日志列表的时间过滤编码
     */
    public enum KemLogTimeFilterEnum {
        /**
         * 今天 13
         * 本周 10
         * 最近一个月 51
         * 最近三个月 24
         */
        TODAY("13"),
        THISWEEK("10"),
        PAST_MONTH("51"),
        PAST_THREE_MONTH("24");

        /**
         * The time code that kemLogBillList places in the "logTimeFilter" custom parameter, read
         * through getCode.
         */
        private String code;

        KemLogTimeFilterEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

}
