/*
 * Draws a point-line chart of kem_statdata_sum statistics through KemPointCustomChartHelper, for
 * the last 24 hours, the last 30 days or the last 12 months. afterCreateNewData fills the
 * "listboxap" list box with hour, day and month items and draws the hour view. Clicking an item
 * redraws the chart using that item's id. The refresh button sets the list box back to hour,
 * redraws and stamps "modifydate". Each period has its own query method, and drawChart pairs that
 * method's rows with the matching KemStatType for the helper.
 */
package kd.isc.kem.form.plugin.home;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.util.LogUtil;
import kd.isc.kem.form.plugin.home.util.KemPointCustomChartHelper;
import kd.isc.kem.form.plugin.home.util.KemPointCustomChartHelper.KemStatType;

public class KemLogCardPlugin extends AbstractFormPlugin  implements ListboxClickListener {
    protected static final Log LOG = LogFactory.getLog(KemLogCardPlugin.class);
    /**
     * This is the resource group passed to ResManager.loadKDString alongside each label's key.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Listbox box = getView().getControl("listboxap");
        // The listener is registered here so that listboxClick receives item clicks.
        box.addListboxClickListener(this);
        this.addClickListeners("refresh");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Listbox listbox = this.getControl("listboxap");
        List<ListboxItem> items = new ArrayList<>();
        ListboxItem item1 = new ListboxItem();
        // drawChart branches on the item ids "hour", "day" and "month", not on the displayed
        // labels.
        item1.setId("hour");
        item1.setContent(ResManager.loadKDString("时", "KemLogCardPlugin_2", ISC_KEM_FORMPLUGIN, new Object[]{}));
        ListboxItem item2 = new ListboxItem();
        item2.setId("day");
        item2.setContent(ResManager.loadKDString("日", "KemCustomChartHelper_5", ISC_KEM_FORMPLUGIN, new Object[]{}));
        ListboxItem item3 = new ListboxItem();
        item3.setId("month");
        item3.setContent(ResManager.loadKDString("月", "KemLogCardPlugin_3", ISC_KEM_FORMPLUGIN, new Object[]{}));

        items.add(item1);
        items.add(item2);
        items.add(item3);
        listbox.addItems(items);
        drawChart("hour");
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("refresh")) {
            Listbox listbox = this.getControl("listboxap");
            // Activating "hour" keeps the list box selection in step with the hour chart drawn
            // next.
            listbox.activeItem("hour");
            this.drawChart("hour");
            this.getModel().setValue("modifydate", new Date());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        if (fieldName.equals("daterange")) {
            this.drawChart();
        }
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        this.drawChart(event.getItemId());
    }

    private void drawChart() {
    }

    private void drawChart(String itemId) {
        PointLineChart customchart = this.getControl("pointlinechartap");
        KemPointCustomChartHelper chartHelper = new KemPointCustomChartHelper();
        try {
            // An id other than day, hour or month draws nothing, but the chart is still refreshed.
            if (itemId.equals("day")) {
                chartHelper.drawChart(customchart, get30DayApiData(), KemStatType.SUM_DAY);
            } else if (itemId.equals("hour")) {
                chartHelper.drawChart(customchart, get24HourApiData(), KemStatType.HOUR);
            } else if (itemId.equals("month")) {
                chartHelper.drawChart(customchart, get12MonthApiData(), KemStatType.MONTH);
            }
        } catch (ParseException ex) {
            LogUtil.info(LOG, ex.getMessage());
        }
        customchart.refresh();
    }

    private List<DynamicObject> get30DayApiData() throws ParseException {
        // Stepping back 29 days and dropping the time of day covers today plus the 29 days before
        // it, 30 days in all.
        Date timeBefore30Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -29));
        QFilter qFilters30Day = new QFilter("type", "=", KemStatType.SUM_DAY);
        // time is compared as epoch milliseconds with an inclusive lower bound and no upper bound.
        qFilters30Day.and("time", ">=", timeBefore30Day.getTime());
        // These rows are ordered by subinstcnt, while the hour and month queries order by time
        // descending.
        DynamicObjectCollection datas = QueryServiceHelper.query("kem_statdata_sum", "time,evtid,subinstcnt,evtincnt,evttriggercnt,subinstfailcnt", qFilters30Day.toArray(), "subinstcnt");
        return datas.stream().collect(Collectors.toList());
    }

    private List<DynamicObject> get24HourApiData() throws ParseException {
        // Stepping back 23 hours and dropping the minutes covers the current hour plus the 23
        // before it; at 14:35 the range starts at 15:00 of the previous day.
        Date timeBefore24Hour = DateUtil.getDateWithoutMinute(DateUtil.getDateAdd(new Date(), Calendar.HOUR, -23));
        QFilter qFiltersDay = new QFilter("type", "=", KemStatType.HOUR);
        qFiltersDay.and("time", ">=", timeBefore24Hour.getTime());
        DynamicObjectCollection datas = QueryServiceHelper.query("kem_statdata_sum", "time,evtid,subinstcnt,evtincnt,evttriggercnt,subinstfailcnt", qFiltersDay.toArray(), "time desc");
        return datas.stream().collect(Collectors.toList());
    }

    private List<DynamicObject> get12MonthApiData() throws ParseException {
        // Uses the same type 7 stats as the day view, from the first day of the month 11 months
        // back (one month per "MM" label, so last year's month is not added to this one), newest first.
        Date timeBefore365Day = DateUtil.getDateWithFirstDay(DateUtil.getDateAdd(new Date(), Calendar.MONTH, -11));
        QFilter qFiltersDay = new QFilter("type", "=", KemStatType.SUM_DAY);
        // As in the other queries, the bound is inclusive epoch milliseconds with no upper limit.
        qFiltersDay.and("time", ">=", timeBefore365Day.getTime());
        DynamicObjectCollection datas = QueryServiceHelper.query("kem_statdata_sum", "time,evtid,subinstcnt,evtincnt,evttriggercnt,subinstfailcnt", qFiltersDay.toArray(), "time desc");
        return datas.stream().collect(Collectors.toList());
    }
}
