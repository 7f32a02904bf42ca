/*
 * Checks the home page cards by writing stat rows, node logs and queue rows straight into their
 * tables, opening each card, and reading labels, grid rows and chart series back. Time windows are
 * relative to now, so test data is placed minutes, hours or days back to land inside or outside
 * each window. Several cards are also checked to redraw, not append, after a filter change or
 * refresh.
 */
package kd.isc.kem.form.plugin.home;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.form.FormHost;
import kd.bos.standin.form.FormView;
import kd.isc.kem.form.KemTestSupport;

/** J1-J7: the home page cards, on stat rows, node logs and queue messages put in H2. */
public class KemHomeCardsTest extends KemTestSupport {
    /**
     * Action type ids written to factiontypeid; the event card gives each a pie slot, while 42
     * belongs to none.
     */
    private static final long WEBAPI = 1747936013336003584L, MSG = 1750762895362253824L, WEBHOOK = 1807312232040634368L,
        PBC = 1827503781483471872L;
    /**
     * Shared id counter for every inserted row; it is never reset, so ids stay unique across
     * tests.
     */
    private static long ids = 1;

    private static long ms(LocalDateTime t) {
        return Timestamp.valueOf(t).getTime();
    }

    /** A kem_statdata_sum row: type, time, then column/value pairs. */
    private static void stat(int type, long time, Object... kv) {
        // Builds the insert from the pairs, so kv must have even length; e.g. stat(1, t, "evtid",
        // 7, "subinstcnt", 3) gives columns id,type,time,evtid,subinstcnt and five parameters.
        StringBuilder cols = new StringBuilder("id,type,time");
        Object[] ps = new Object[3 + kv.length / 2];
        ps[0] = ids++;
        ps[1] = type;
        ps[2] = time;
        for (int i = 0; i < kv.length; i += 2) {
            cols.append(',').append(kv[i]);
            ps[3 + i / 2] = kv[i + 1];
        }
        char[] q = new char[ps.length];
        Arrays.fill(q, '?');
        // Five placeholders ????? become ?,?,?,?,?, and the regex removes the trailing comma.
        sql("insert into kem_statdata_sum (" + cols + ") values (" + new String(q).replace("?", "?,").replaceAll(",$", "") + ")", ps);
    }

    private static void nodelog(String nodetype, String status, LocalDateTime at, Long action) {
        sql("insert into t_kem_nodelog (fid,fnodetype,fstatus,fopdate,factiontypeid) values (?,?,?,?,?)", ids++, nodetype, status,
            Timestamp.valueOf(at), action);
    }

    private static String text(FormView v, String key) {
        return ((Label) v.getControl(key)).getText();
    }

    private static ListShowParameter lastList(FormView v) {
        return (ListShowParameter) v.getShownForms().get(v.getShownForms().size() - 1);
    }

    /**
     * Values of the last series as ints, so a redraw that appended a series would still be read
     * from the newest one.
     */
    private static Number[] pie(FormView v, String key) {
        PieChart c = v.getControl(key);
        ItemValue[] d = c.getSeries().get(c.getSeries().size() - 1).getData();
        return Arrays.stream(d).map(ItemValue::getValue).map(Number::intValue).toArray(Number[]::new);
    }

    @Test
    void workCardFillsPicturesAndOpensListsInNewTabs() {
        FormView v = open("kem_workcard");
        for (int i = 1; i <= 4; i++) {
            assertTrue(String.valueOf(v.getModel().getValue("picture" + i)).endsWith("home_" + i + ".png"));
            assertTrue(((Container) v.getControl("pic_bk" + i)).getBackgroundImg().endsWith("home_bk1.png"));
        }
        // Two tiles open the same subscription list, and two tile keys differ from the list they
        // open.
        String[][] tiles = {{"flexpanelap74", "kem_subscribe_src"}, {"kem_subscribe_v", "kem_subscribe_src"}, {"kem_log", "kem_log"},
            {"isc_connection_type_v", "isc_connection_type"}, {"flexpanelap713", "kem_nodelog"}};
        for (String[] t : tiles) {
            FormHost.click(v, t[0]);
            assertEquals(t[1], lastList(v).getBillFormId());
            assertEquals(ShowType.MainNewTabPage, lastList(v).getOpenStyle().getShowType());
        }
        // The opened list is kept as a child view of the card.
        assertNotNull(v.getChild("kem_subscribe_src"));
    }

    @Test
    void eventCardCountsTargetNodeLogsByActionTypeInWindow() {
        // Counted: type 4 logs in the window, whatever their status; not counted: the type 1 log
        // and action 42. The default window takes 5 minutes to 3 hours back and leaves out 3 days
        // back, giving WEBAPI 2, MSG 1 and PBC 1.
        LocalDateTime now = LocalDateTime.now();
        nodelog("4", "1", now.minusHours(1), WEBAPI);
        nodelog("4", "0", now.minusHours(2), WEBAPI);
        nodelog("4", "1", now.minusHours(3), MSG);
        nodelog("4", "1", now.minusMinutes(5), PBC);
        nodelog("4", "1", now.minusDays(3), WEBHOOK);
        nodelog("4", "1", now.minusYears(2), MSG);
        nodelog("1", "1", now.minusHours(1), WEBAPI);
        nodelog("4", "1", now.minusHours(1), 42L);
        FormView v = open("kem_eventcard");
        assertArrayEquals(new Number[]{2, 1, 0, 0, 0, 1}, pie(v, "piechartap"));
        // Time 2 reaches the 3-day WEBHOOK log, and time 5 also the 2-year MSG log.
        FormHost.setValue(v, "time", "2");
        assertArrayEquals(new Number[]{2, 1, 0, 0, 1, 1}, pie(v, "piechartap"));
        // The pie is redrawn with one series, not appended to.
        assertEquals(1, ((PieChart) v.getControl("piechartap")).getSeries().size());
        FormHost.setValue(v, "time", "5");
        assertArrayEquals(new Number[]{2, 2, 0, 0, 1, 1}, pie(v, "piechartap"));
    }

    @Test
    void hotEventCardListsTopFiveAndOpensEventForm() {
        DynamicObject open = save("isc_data_source", "number", "KemOpenEvt");
        DynamicObject other = save("isc_data_source", "number", "ds1");
        long now = System.currentTimeMillis();
        long[] evts = new long[6];
        for (int i = 0; i < 6; i++) {
            // Only e1 is type 5 on the KemOpenEvt data source.
            evts[i] = save("kem_event", "number", "e" + i, "eventtype", i == 1 ? "5" : "1", "datasourceid", i == 1 ? open : other).getLong("id");
            // Event i gets subinstcnt 10+i at i+1 hours back, so 6 hours back is the oldest of
            // these.
            stat(1, now - 3600_000L * (i + 1), "evtid", evts[i], "subinstcnt", 10 + i);
        }
        // Default totals: e0 gets 10+10=20; the 100 for e2 at 25 hours is outside the window and
        // the type 2 row for e3 is a different stat type, so e2 keeps 12 and e3 13; e1 with 11 is
        // sixth and falls out of the top five.
        stat(1, now - 60_000L, "evtid", evts[0], "subinstcnt", 10);
        stat(1, now - 25 * 3600_000L, "evtid", evts[2], "subinstcnt", 100);
        stat(2, now, "evtid", evts[3], "subinstcnt", 100);
        FormView v = open("kem_hoteventcard");
        long[][] want = {{evts[0], 20}, {evts[5], 15}, {evts[4], 14}, {evts[3], 13}, {evts[2], 12}};
        for (int i = 0; i < 5; i++) {
            assertEquals(want[i][0], ((DynamicObject) v.getModel().getValue("event", i)).getLong("id"));
            assertEquals(want[i][1], ((Number) v.getModel().getValue("cnt", i)).longValue());
        }
        // The empty-state panel stays hidden while rows exist.
        assertFalse(v.getVisible("flexpanelap3"));
        FormHost.rowClick(v, "entryentity", 0);
        assertEquals("kem_event", v.getShownForms().get(0).getFormId());
        assertEquals(evts[0], ((BaseShowParameter) v.getShownForms().get(0)).getPkId());
        // Type 4 leaves only e3, the event with a type 2 stat row, so one row is filled and the
        // rest stay null.
        FormHost.setValue(v, "type", "4");
        assertEquals(evts[3], ((DynamicObject) v.getModel().getValue("event", 0)).getLong("id"));
        assertEquals(null, v.getModel().getValue("event", 1));
        // A newer type 2 row makes e1 the top event, and e1 opens in kem_event_open rather than
        // kem_event.
        stat(2, now - 1000, "evtid", evts[1], "subinstcnt", 500);
        FormHost.click(v, "refresh");
        FormHost.rowClick(v, "entryentity", 0);
        assertEquals("kem_event_open", v.getShownForms().get(1).getFormId());
        // Refresh stamps modifydate.
        assertNotNull(v.getModel().getValue("modifydate"));
        // With no stat rows the empty panel shows and the grid hides.
        sql("delete from kem_statdata_sum");
        FormHost.click(v, "refresh");
        assertTrue(v.getVisible("flexpanelap3"));
        assertFalse(v.getVisible("entryentity"));
    }

    @Test
    void logCardDrawsFourLinesOverHoursDaysAndMonths() {
        // Times are aligned to the hour so each row falls exactly on one chart point.
        LocalDateTime hour = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0);
        stat(1, ms(hour), "evttriggercnt", 4, "evtincnt", 3, "subinstcnt", 2, "subinstfailcnt", 1);
        stat(1, ms(hour.minusHours(2)), "evttriggercnt", 2);
        // 30 hours back is outside the 24-hour view.
        stat(1, ms(hour.minusHours(30)), "evttriggercnt", 100);
        LocalDate today = LocalDate.now();
        stat(7, ms(today.atStartOfDay()), "evttriggercnt", 5);
        stat(7, ms(today.minusDays(2).atStartOfDay()), "evttriggercnt", 3);
        stat(7, ms(today.minusDays(40).atStartOfDay()), "evttriggercnt", 7);
        // Day 15 of the month one year back lies outside the 12 monthly points, so its 1000 never
        // counts.
        stat(7, ms(today.minusYears(1).withDayOfMonth(15).atStartOfDay()), "evttriggercnt", 1000);
        FormView v = open("kem_logcard");
        PointLineChart chart = v.getControl("pointlinechartap");
        assertEquals(3, ((Listbox) v.getControl("listboxap")).getItems().size());
        assertEquals(4, chart.getSeries().size());
        Number[] line = chart.getSeries().get(0).getData();
        assertEquals(24, line.length);
        assertEquals(24, chart.getXAxes().get(0).getCategorys().size());
        // The last point is the current hour and index 21 is two hours back; the sum 6 shows the
        // 30-hour row is left out.
        assertEquals(4.0, line[23]);
        assertEquals(2.0, line[21]);
        assertEquals(6.0, Arrays.stream(line).mapToDouble(Number::doubleValue).sum());
        double[] last = chart.getSeries().stream().map(LineSeries::getData).mapToDouble(d -> d[23].doubleValue()).toArray();
        // Last points of the four series follow column order evttriggercnt, evtincnt, subinstcnt,
        // subinstfailcnt.
        assertArrayEquals(new double[]{4, 3, 2, 1}, last);
        FormHost.listboxClick(v, "listboxap", "day");
        line = chart.getSeries().get(0).getData();
        assertEquals(30, line.length);
        assertEquals(5.0, line[29]);
        assertEquals(3.0, line[27]);
        // The daily view reads only type 7 rows: 5 today and 3 two days back sum to 8, so hourly
        // rows and the 40-day row are not added.
        assertEquals(8.0, Arrays.stream(line).mapToDouble(Number::doubleValue).sum());
        FormHost.listboxClick(v, "listboxap", "month");
        line = chart.getSeries().get(0).getData();
        assertEquals(12, line.length);
        boolean sameMonth = today.minusDays(2).getMonth() == today.getMonth();
        // The current month holds today's 5, plus 3 when two days back is still this month; the
        // sum 15 adds the 40-day row's 7.
        assertEquals(sameMonth ? 8.0 : 5.0, line[11]);
        assertEquals(15.0, Arrays.stream(line).mapToDouble(Number::doubleValue).sum());
        FormHost.click(v, "refresh");
        // Refresh returns to the hour view and rebuilds, not adds, the four series.
        assertEquals("hour", ((Listbox) v.getControl("listboxap")).getActiveItem());
        assertEquals(24, chart.getSeries().get(0).getData().length);
        assertEquals(4, chart.getSeries().size());
    }

    @Test
    void queueCardCountsQueuedMessagesAndOpensFilteredList() {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String ins = "insert into t_kem_queue (fid,ftype,fstatus,fcreatetime) values (?,1,?,?)";
        sql(ins, 1L, "C1", now);
        sql(ins, 2L, "C1", now);
        sql(ins, 3L, "E1", now);
        FormView v = open("kem_queuecard");
        // Only the two C1 rows count; the E1 row does not.
        assertEquals("2", text(v, "label_num"));
        FormHost.click(v, "label_num");
        ListShowParameter p = lastList(v);
        assertEquals("kem_msg_queue", p.getBillFormId());
        assertEquals("status = C1", p.getListFilterParameter().getQFilters().get(0).toString());
        // The opened list applies the same filter and shows the two rows.
        assertEquals(2, FormHost.billList((kd.bos.mvc.list.ListView) v.getChild("kem_msg_queue")).getRows().size());
        sql(ins, 4L, "C1", now);
        FormHost.click(v, "refresh");
        assertEquals("3", text(v, "label_num"));
    }

    @Test
    void succCardShowsRingsRatesAndCountsThatOpenLists() {
        long now = System.currentTimeMillis();
        stat(1, now - 60_000, "evttriggersuccnt", 40, "evttriggerfailcnt", 5, "evtincnt", 100, "subinstcnt", 80, "subinstsuccnt", 6,
            "subinstpartsuccnt", 2, "subinstignorecnt", 1, "subinstfailcnt", 1);
        stat(1, now - 3600_000, "evttriggersuccnt", 5, "evtincnt", 20, "subinstcnt", 20);
        stat(7, now - 3600_000, "evttriggersuccnt", 2, "evttriggerfailcnt", 1);
        FormView v = open("kem_succcard");
        // Rates from the two type 1 rows: 45 trigger successes of 50 give 90; 100 subscribed of
        // 120 received give 83; 6 subscription successes of 10 give 60.
        assertEquals("90", v.getModel().getValue("succ1"));
        assertEquals("83", v.getModel().getValue("succ2"));
        assertEquals("60", v.getModel().getValue("succ3"));
        assertEquals(10L, ((Number) v.getModel().getValue("subcnt")).longValue());
        assertEquals("90%", ((PieChart) v.getControl("piechartap")).getName().toString());
        // fail2 is 120 received minus 100 subscribed; the type 7 row is not in the default view.
        String[][] labels = {{"success1", "45"}, {"fail1", "5"}, {"success2", "100"}, {"fail2", "20"}, {"success3", "6"},
            {"partsuc", "2"}, {"ignore", "1"}, {"fail3", "1"}};
        for (String[] l : labels) {
            assertEquals(l[1], text(v, l[0]));
        }
        assertArrayEquals(new Number[]{6, 2, 1, 1}, pie(v, "piechartap2"));
        FormHost.click(v, "fail3");
        assertEquals("kem_log", lastList(v).getBillFormId());
        assertEquals("status = 0", lastList(v).getListFilterParameter().getQFilters().get(0).toString());
        FormHost.click(v, "success2");
        assertEquals("kem_msg_queue", lastList(v).getBillFormId());
        FormHost.click(v, "fail1");
        assertEquals("kem_trigger_log", lastList(v).getBillFormId());
        // Type 4 shows only the type 7 row's counts: 2 of 3 rounds to 67, not 66, and the rates
        // with no data show 0.
        FormHost.setValue(v, "type", "4");
        assertEquals("67", v.getModel().getValue("succ1"));
        assertEquals("0", v.getModel().getValue("succ2"));
        assertEquals("0", v.getModel().getValue("succ3"));
        assertEquals("0%", ((PieChart) v.getControl("piechartap2")).getName().toString());
        assertEquals("0", text(v, "success3"));
    }

    @Test
    void runtimeCardCountsTriggersSendsAndFailureRate() {
        LocalDateTime now = LocalDateTime.now();
        // Counts by window: triggers are type 1 logs, sends are type 4 logs of any status, success
        // is status 1 and failure status 0, so status 2 counts only as a send.
        nodelog("1", "1", now.minusHours(1), null);
        nodelog("1", "1", now.minusDays(3), null);
        nodelog("4", "1", now.minusHours(1), WEBAPI);
        nodelog("4", "1", now.minusHours(2), MSG);
        nodelog("4", "0", now.minusHours(3), WEBAPI);
        nodelog("4", "2", now.minusHours(4), WEBAPI);
        nodelog("4", "0", now.minusDays(3), WEBAPI);
        FormView v = open("kem_runtimecard");
        String[] keys = {"num_event_trigger", "num_event_send", "num_success_send", "num_fail_send", "num_failure_rate"};
        // Default: 1 failure of 4 sends gives 25.00; time 2 also takes the 3-day logs, giving 2 of
        // 5 = 40.00.
        String[][] want = {{"1", "4", "2", "1", "25.00"}, {"2", "5", "2", "2", "40.00"}};
        for (int w = 0; w < 2; w++) {
            for (int i = 0; i < keys.length; i++) {
                assertEquals(want[w][i], text(v, keys[i]), keys[i]);
            }
            FormHost.setValue(v, "time", "2");
        }
        sql("delete from t_kem_nodelog where fstatus = '0'");
        FormHost.setValue(v, "time", "3");
        // With no failures or no sends the rate shows 0, not 0.00.
        assertEquals("0", text(v, "num_failure_rate"));
        sql("delete from t_kem_nodelog");
        FormHost.setValue(v, "time", "5");
        assertEquals("0", text(v, "num_event_send"));
        assertEquals("0", text(v, "num_failure_rate"));
    }
}
