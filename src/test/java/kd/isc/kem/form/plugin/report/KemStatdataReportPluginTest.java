/*
 * Tests the event statistics report. The report reads daily (type 2) kem_statdata_sum rows and
 * shows success and failure ratios as whole percentages. Clicking a listbox item regroups the rows
 * by date, data source, event, subscription or detail. Each grouping stores its hidden columns as
 * a user setting, and hiddenColumns reads that setting back. openReport seeds one event, data
 * source and subscription plus five stat rows, then opens the report; the tests depend on the date
 * in today that it sets.
 */
package kd.isc.kem.form.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.Listbox;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.standin.form.FormHost;
import kd.isc.kem.form.KemTestSupport;

/** J8: the statistics report over daily (type 2) stat rows, its groupings, percentages, columns and links. */
public class KemStatdataReportPluginTest extends KemTestSupport {
    /**
     * The five percentage columns, joined in this order by pcts for one-string comparison.
     */
    private static final String COLS = "succ1,succ2,succ3,succ4,fail1";
    /**
     * Start of the current day in epoch ms; openReport sets it and the assertions reuse it.
     */
    private long today;

    /**
     * c must hold at least 8 counts: trigger success, trigger fail, events in, sub instances,
     * instance success, partial, ignored and failed.
     */
    private static void stat(long id, int type, long time, long evt, long ds, long sub, int evttype, int... c) {
        sql("insert into kem_statdata_sum (id,type,time,evtid,dsid,subid,evttype,evttriggersuccnt,evttriggerfailcnt,evtincnt,"
            + "subinstcnt,subinstsuccnt,subinstpartsuccnt,subinstignorecnt,subinstfailcnt) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            id, type, time, evt, ds, sub, evttype, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]);
    }

    private static List<DynamicObject> rows(ReportView v) {
        return FormHost.reportList(v).getRows();
    }

    private static String pcts(DynamicObject row) {
        StringBuilder b = new StringBuilder();
        for (String c : COLS.split(",")) {
            b.append(b.length() == 0 ? "" : ",").append(row.getString(c));
        }
        return b.toString();
    }

    private static Set<String> hiddenColumns() {
        String s = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), "kem_statdata_report_reportlistap_reportcolumnsmap");
        // The setting is Base64 of UTF-8 JSON whose object keys are the hidden column names.
        return JSON.parseObject(new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8)).keySet();
    }

    private ReportView openReport() {
        today = Timestamp.valueOf(LocalDate.now().atStartOfDay()).getTime();
        long ev = save("kem_event", "number", "evt1", "name", "Event one").getLong("id");
        long ds = save("isc_data_source", "number", "ds1", "name", "Source one").getLong("id");
        long sub = save("kem_subscribe", "number", "sub1", "name", "Sub one").getLong("id");
        // Today, with counts: trigger success 3, fail 1, events 4, instances 3, success 2, partial
        // 1.
        stat(1, 2, today, ev, ds, sub, 2, 3, 1, 4, 3, 2, 1, 0, 0);
        stat(2, 2, today - 86400_000L, ev, ds, sub, 2, 0, 0, 0, 0, 0, 0, 0, 0);
        // Today with no source or subscription, event type 1 and one successful trigger.
        stat(3, 2, today, ev, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0);
        // Ten days back; the default time filter leaves it out.
        stat(4, 2, today - 10 * 86400_000L, ev, ds, sub, 2, 9, 0, 0, 0, 0, 0, 0, 0);
        // Type 1 row, which the daily report does not use.
        stat(5, 1, today, ev, ds, sub, 2, 9, 9, 9, 9, 9, 9, 9, 9);
        return (ReportView) open("kem_statdata_report");
    }

    @Test
    void groupsByDateSourceEventSubscriptionAndDetailWithPercentages() {
        ReportView v = openReport();
        assertEquals(5, ((Listbox) v.getControl("listboxap")).getItems().size());
        List<DynamicObject> r = rows(v);
        // The default date grouping gives today and yesterday.
        assertEquals(2, r.size());
        assertEquals(today, r.get(0).getDate("date").getTime());
        // 80% is 4 trigger successes (3 + 1) out of 5 triggers; the rest come from row 1's counts:
        // 3 of 4, 2 of 3, 1 of 3 and 0 of 3.
        assertEquals("80%,75%,67%,33%,0%", pcts(r.get(0)));
        // Yesterday's all-zero counts give 0% with no error.
        assertEquals("0%,0%,0%,0%,0%", pcts(r.get(1)));
        assertEquals(0, r.get(1).getBigDecimal("succ22").signum());
        assertTrue(hiddenColumns().contains("eventname") && !hiddenColumns().contains("date"));

        FormHost.listboxClick(v, "listboxap", "data_source");
        assertEquals(1, rows(v).size());
        assertEquals("Source one", rows(v).get(0).getString("datasourcename"));
        // The source-1 row has only row 1's counts, so trigger success is 3 of 4, or 75%.
        assertEquals("75%,75%,67%,33%,0%", pcts(rows(v).get(0)));
        assertTrue(hiddenColumns().contains("date") && hiddenColumns().contains("succ1") && !hiddenColumns().contains("datasourcename"));

        FormHost.listboxClick(v, "listboxap", "event");
        assertEquals("Event one", rows(v).get(0).getString("eventname"));
        assertEquals("80%", rows(v).get(0).getString("succ1"));
        assertTrue(!hiddenColumns().contains("eventnumber") && hiddenColumns().contains("subname"));

        FormHost.listboxClick(v, "listboxap", "sub");
        assertEquals("sub1", rows(v).get(0).getString("subnumber"));
        // Row 3 has subscription 0, so only sub1 forms a group.
        assertEquals(1, rows(v).size());

        FormHost.listboxClick(v, "listboxap", "detail");
        assertEquals(2, rows(v).size());
        assertEquals("evt1", rows(v).get(0).getString("eventnumber"));
        assertEquals("Source one", rows(v).get(0).getString("datasourcename"));
        assertTrue(FormHost.reportList(v).getNoLinkKeys().contains("apiurl"));
        assertEquals(new HashSet<>(Arrays.asList("evttriggersuccnt", "evttriggerfailcnt", "succ1")), hiddenColumns());
    }

    @Test
    void timeAndEventTypeFiltersAndDateLinkOpenTheLogList() {
        ReportView v = openReport();
        v.getModel().setValue("time", "1");
        v.refresh();
        // Time filter "1" narrows the report to a single date.
        assertEquals(1, rows(v).size());
        v.getModel().setValue("time", "0");
        v.refresh();
        // Filter "0" also takes in the ten-day-old row, which makes three dates.
        assertEquals(3, rows(v).size());
        v.getModel().setValue("evttype", 1);
        v.refresh();
        assertEquals(1, rows(v).size());
        // Event type 1 keeps only row 3: 1 success out of 1 trigger.
        assertEquals("100%", rows(v).get(0).getString("succ1"));

        FormHost.hyperLinkClick(v, "date", 0);
        ListShowParameter p = (ListShowParameter) v.getShownForms().get(0);
        assertEquals("openapi_log_data", p.getBillFormId());
        assertEquals("true", p.getCustomParam("apiReport"));
        assertEquals("", p.getCustomParam("logTimeFilter"));
        String f = p.getListFilterParameter().getQFilters().get(0).toString();
        // The link's filter starts at the clicked row's day start.
        assertTrue(f.startsWith("opdate >= " + new Date(today)) && f.endsWith("1 nested"), f);
    }
}
