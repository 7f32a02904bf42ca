// Stand-in for the host platform: one series of a pie chart.
package kd.bos.form.chart;

import java.util.HashMap;
import java.util.Map;

public class PieSeries {
    private final String name;
    private final Map<String, Object> props = new HashMap<>();
    private ItemValue[] data;
    private Label label;
    private String radius, innerRadius;

    public PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    public Label getLabel() {
        return label;
    }

    public void setPropValue(String k, Object v) {
        props.put(k, v);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public void setRadius(String radius) {
        this.radius = radius;
    }

    public void setRadius(String inner, String outer) {
        innerRadius = inner;
        radius = outer;
    }

    public String getRadius() {
        return radius;
    }

    public String getInnerRadius() {
        return innerRadius;
    }
}
