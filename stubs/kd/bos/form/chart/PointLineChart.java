// Stand-in for the host platform: line chart with its axes and line series.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class PointLineChart extends Chart<LineSeries> {
    private final List<Axis> xAxes = new ArrayList<>(), yAxes = new ArrayList<>();

    @Override
    public void clearData() {
        super.clearData();
        xAxes.clear();
        yAxes.clear();
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }
}
