/*
 * Fills five labels with counts from kem_nodelog for a window chosen in the "time" field. The
 * counts are: rows with nodetype "1", rows with nodetype "4", and those nodetype "4" rows split by
 * status "1" and "0". A fifth label shows the status "0" share as a percentage. Everything is
 * recomputed after data binding and after any field change. The window ends now and starts one
 * day, week, month or year earlier, or has no start, exactly as in the pie chart card.
 */
package kd.isc.kem.form.plugin.home;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.kem.common.logorm.LogKemORM;

public class KemRuntimeCardPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.buildData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.buildData();
    }


    private void buildData() {
        Label triggerLabel = this.getControl("num_event_trigger");
        Label sendLabel = this.getControl("num_event_send");
        Label successLabel = this.getControl("num_success_send");
        Label failLabel = this.getControl("num_fail_send");
        Label failureRateLabel = this.getControl("num_failure_rate");
        String time = (String) this.getModel().getValue("time");
        LocalDateTime dateTime = LocalDateTime.now();
        LocalDateTime dateTimeY = null;
        // "5", and any value not matched here, leave no lower bound.
        if (time.equals("3")) {
            dateTimeY = dateTime.plusMonths(-1);
        } else if (time.equals("2")) {
            dateTimeY = dateTime.plusWeeks(-1);
        } else if (time.equals("1")) {
            dateTimeY = dateTime.plusDays(-1);
        } else if (time.equals("4")) {
            dateTimeY = dateTime.plusYears(-1);
        } else if (time.equals("5")) {
            dateTimeY = null;
        }
        QFilter qFilter = new QFilter("opdate", "<", Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
        if (dateTimeY != null) {
            qFilter.and(new QFilter("opdate", ">", Date.from(dateTimeY.atZone(ZoneId.systemDefault()).toInstant())));
        }

        QFilter triggerFilter = new QFilter("nodetype", "=", "1");
        // The trigger count is queried before qFilter gains the nodetype "4" condition below. That
        // later and() call adds the condition to qFilter itself.
        triggerFilter.and(qFilter);
        DynamicObjectCollection coll = LogKemORM.create().query("kem_nodelog", "id,status", triggerFilter.toArray(), 100000, 0);
        triggerLabel.setText(coll.size() + "");

        qFilter.and(new QFilter("nodetype", "=", "4"));
        DynamicObjectCollection nodecoll = LogKemORM.create().query("kem_nodelog", "id,status", qFilter.toArray(), 100000, 0);
        BigDecimal allDecimal = new BigDecimal(nodecoll.size());
        sendLabel.setText(allDecimal.toString());

        // Rows whose status is neither "1" nor "0" count toward the sent total but toward neither
        // the success nor the fail label.
        Map<String, List<DynamicObject>> nodeLogs = nodecoll.stream().collect(Collectors.groupingBy(row -> row.getString("status")));
        successLabel.setText(nodeLogs.get("1") == null ? "0" : nodeLogs.get("1").size() + "");
        int failNum = nodeLogs.get("0") == null ? 0 : nodeLogs.get("0").size();
        BigDecimal failDecimal = new BigDecimal(failNum);
        failLabel.setText(failDecimal.toString());
        // The ratio is rounded half up to two decimals before scaling, so 1 failure out of 3 gives
        // 0.33 and then "33.00". Zero failures print "0". Failures are a subset of nodecoll, so a
        // nonzero failNum always means a nonzero divisor.
        String pr = failDecimal.compareTo(BigDecimal.ZERO) == 0 ? "0" : failDecimal.divide(allDecimal, 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).toString();
        failureRateLabel.setText(pr);
    }
}
