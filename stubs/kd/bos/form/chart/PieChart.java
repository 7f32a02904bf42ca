// Stand-in for the host platform: pie chart; its series are kept in order.
package kd.bos.form.chart;

public class PieChart extends Chart<PieSeries> {
    public PieSeries createSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }

    public PieSeries createPieSeries(String name) {
        return createSeries(name);
    }
}
