/*
 * Lists up to five events with the highest summed subinstcnt in kem_statdata_sum, over a window
 * set by the "type" field, in the "entryentity" card entry. buildData runs on new data, on a
 * "type" change and on the refresh button, which also stamps "modifydate". Clicking a row opens
 * that event's form in a new main tab. When no statistics match, the entry is hidden and
 * "flexpanelap3" is shown instead.
 */
package kd.isc.kem.form.plugin.home;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.util.ObjectUtil;

public class KemHotEventCardPlugin extends AbstractFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("refresh");
        CardEntry entry = this.getControl("entryentity");
        entry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildData();

        // 设置序号
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // This runs after buildData has filled the rows, and copies each row's seq into its index
        // and index1 fields. seq is 1-based while setValue takes a 0-based row, so seq 1 goes to
        // row 0.
        for (DynamicObject row : entryentity) {
            int seq = row.getInt("seq");
            getModel().setValue("index", seq, seq - 1);
            getModel().setValue("index1", seq, seq - 1);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("refresh")) {
            buildData();
            this.getModel().setValue("modifydate", new Date());

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        if (fieldName.equals("type")) {
            buildData();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int rowIndex = evt.getRow();
        // Rows that buildData cleared hold no event, so clicking them does nothing.
        if (!ObjectUtil.isEmpty(this.getModel().getValue("event", rowIndex))) {
            DynamicObject event = (DynamicObject) this.getModel().getValue("event", rowIndex);
            String formId = "kem_event";
            // Events whose data source number is "KemOpenEvt" open in kem_event_open; all others
            // open in kem_event.
            if (event.getDynamicObject("datasourceid").getString("number").equals("KemOpenEvt")) {
                formId = "kem_event_open";
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(formId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPkId(event.get("id"));
            // Appending the event id gives each event a page id of its own under this view.
            showParameter.setPageId(this.getView().getPageId() + event.get("id"));
            this.getView().showForm(showParameter);
        }
    }


    private void buildData() {
        String type = getModel().getValue("type").toString();
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime ago = now.minusHours(24);

        // Type "0" keeps type 1 rows over the last 24 hours. Every other value uses type 2 rows:
        // one month for "1", three months for "2", one week for "4", and one year otherwise, for
        // example "3".
        QFilter filter = new QFilter("evtid", ">", 0L);
        if (type.equals("0")) {
            ago = now.minusHours(24L);
            filter = filter.and(new QFilter("type", "=", 1));
        } else {
            filter = filter.and(new QFilter("type", "=", 2));
            if (type.equals("1")) {
                ago = now.minusMonths(1L);
            } else if (type.equals("2")) {
                ago = now.minusMonths(3L);
            } else if (type.equals("4")) {
                ago = now.minusWeeks(1L);
            } else {
                ago = now.minusYears(1L);
            }
        }
        // time is compared as epoch milliseconds from the server's default zone, with both ends
        // inclusive.
        filter = filter.and(new QFilter("time", ">=", Timestamp.valueOf(ago).getTime())
                .and(new QFilter("time", "<=", Timestamp.valueOf(now).getTime())));

        // One event can have several rows, so the rows are summed per evtid, sorted by total
        // descending and cut to five, and the LinkedHashMap keeps that order. For example, rows
        // (evtid 7, 3), (7, 4) and (9, 5) give 7→7 first, then 9→5.
        DynamicObjectCollection data = QueryServiceHelper.query("kem_statdata_sum", "id,evtid,subinstcnt", filter.toArray(), "subinstcnt desc");

        //根据evtid 分组，subinstcnt求和
        final Map<Long, Long> groupedMap = data.stream().collect(
                Collectors.groupingBy(row -> row.getLong("evtid"), Collectors.summingLong(row -> row.getLong("subinstcnt"))));

        //根据map的value值 由大到小排序
        Map<Long, Long> resultMap = groupedMap.entrySet()
                .stream()
                .sorted(Map.Entry.<Long, Long>comparingByValue().reversed())
                .limit(5)
                .collect(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));

        // Rows 0 to 4 are cleared first, so a shorter result leaves no events from the previous
        // query behind.
        for (int i = 0; i < 5; i++) {
            this.getModel().setValue("event", null, i);
            this.getModel().setValue("cnt", 0, i);
        }
        if (resultMap.size() > 0) {
            this.getView().setVisible(false, "flexpanelap3");
            this.getView().setVisible(true, "entryentity");
            int i = 0;
            for (Map.Entry<Long, Long> evt : resultMap.entrySet()) {
                // resultMap holds at most five entries because of limit(5); this check keeps the
                // writes within the five rows cleared above.
                if (i == 5) {
                    break;
                }
                this.getModel().setValue("event", evt.getKey(), i);
                this.getModel().setValue("cnt", evt.getValue(), i);
                i++;
            }
        } else {
            this.getView().setVisible(true, "flexpanelap3");
            this.getView().setVisible(false, "entryentity");
        }
    }
}
