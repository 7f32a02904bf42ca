// Stand-in for the host platform: chart axis with its categories and display properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private final Map<String, Object> props = new HashMap<>();
    private List<String> categorys = new ArrayList<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public void setCategorys(List<String> c) {
        categorys = c;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setPropValue(String k, Object v) {
        props.put(k, v);
    }

    public Map<String, Object> getProps() {
        return props;
    }
}
