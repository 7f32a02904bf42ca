/*
 * Draws the pie chart for a time window chosen in the "time" field, and redraws it when the form
 * gets new data and after any field change. The window ends now. Depending on the field, it starts
 * one day, week, month or year earlier, or has no start. The window is combined with a nodetype
 * "4" condition and handed to KemCustomChartHelper, which fills the "piechartap" control.
 */
package kd.isc.kem.form.plugin.home;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.PieChart;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.kem.form.plugin.home.util.KemCustomChartHelper;

public class KemEventCardPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.drawChart();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.drawChart();
    }


    private void drawChart() {
        String time = (String) getModel().getValue("time");
        LocalDateTime dateTime = LocalDateTime.now();
        LocalDateTime dateTimeY = null;
        // "1" to "4" step back a day, a week, a month or a year. "5", like any value not matched
        // here, leaves dateTimeY null, so only the upper bound applies.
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
        // Both bounds turn LocalDateTime into Date in the server's default zone. The strict < and
        // > leave out rows lying exactly on either edge.
        QFilter qFilter = new QFilter("opdate", "<", Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant()));
        if (dateTimeY != null) {
            qFilter.and(new QFilter("opdate", ">", Date.from(dateTimeY.atZone(ZoneId.systemDefault()).toInstant())));
        }
        qFilter.and(new QFilter("nodetype", "=", "4"));
        // 生成图表
        PieChart pieChart = this.getControl("piechartap");
        KemCustomChartHelper.drawChart(pieChart, qFilter);
        pieChart.refresh();
    }
}
