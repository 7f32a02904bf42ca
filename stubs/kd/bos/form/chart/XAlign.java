// Stand-in for the host platform: horizontal alignment.
package kd.bos.form.chart;

public enum XAlign {
    center, right
}
