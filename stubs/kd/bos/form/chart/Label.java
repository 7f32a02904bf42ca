// Stand-in for the host platform: label settings of a chart series.
package kd.bos.form.chart;

public class Label {
    private boolean show = true;

    public void setShow(boolean show) {
        this.show = show;
    }

    public boolean isShow() {
        return show;
    }
}
