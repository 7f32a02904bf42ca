// Stand-in for the host platform: vertical alignment.
package kd.bos.form.chart;

public enum YAlign {
    top, center
}
