// Stand-in for the host platform: chart sides.
package kd.bos.form.chart;

public enum Position {
    left, right, top, bottom
}
