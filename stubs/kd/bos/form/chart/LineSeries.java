// Stand-in for the host platform: one line of a point-line chart.
package kd.bos.form.chart;

public class LineSeries {
    private final String name;
    private String itemColor;
    private Number[] data;

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setItemColor(String c) {
        itemColor = c;
    }

    public String getItemColor() {
        return itemColor;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public Number[] getData() {
        return data;
    }
}
