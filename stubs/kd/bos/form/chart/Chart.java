// Stand-in for the host platform: common part of the charts; keeps what plug-ins set for tests to read.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

public abstract class Chart<S> extends Control {
    protected final List<S> series = new ArrayList<>();
    private final Map<Position, String> margins = new HashMap<>();
    private final Map<String, Object> legendProps = new HashMap<>();
    private boolean showTooltip, showLegend, legendVertical, showTitle;
    private XAlign legendX, titleX;
    private YAlign legendY, titleY;
    private LocaleString name;
    private int refreshCount;

    public void clearData() {
        series.clear();
    }

    /**
     * In this stub, refresh only adds one to a counter that getRefreshCount returns; nothing is
     * drawn or sent to a page, whereas on the platform refresh pushes the chart's current series
     * and settings to the client.
     */
    public void refresh() {
        refreshCount++;
    }

    public void bindData(BindingContext ctx) {
        refresh();
    }

    public List<S> getSeries() {
        return series;
    }

    public void setMargin(Position p, String v) {
        margins.put(p, v);
    }

    public Map<Position, String> getMargins() {
        return margins;
    }

    public void setShowTooltip(boolean b) {
        showTooltip = b;
    }

    public boolean isShowTooltip() {
        return showTooltip;
    }

    public void setShowLegend(boolean b) {
        showLegend = b;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setLegendVertical(boolean b) {
        legendVertical = b;
    }

    public boolean isLegendVertical() {
        return legendVertical;
    }

    public void setLegendPropValue(String k, Object v) {
        legendProps.put(k, v);
    }

    public Map<String, Object> getLegendProps() {
        return legendProps;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        legendX = x;
        legendY = y;
    }

    public XAlign getLegendXAlign() {
        return legendX;
    }

    public YAlign getLegendYAlign() {
        return legendY;
    }

    public void setShowTitle(boolean b) {
        showTitle = b;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setTitleAlign(XAlign x, YAlign y) {
        titleX = x;
        titleY = y;
    }

    public XAlign getTitleXAlign() {
        return titleX;
    }

    public YAlign getTitleYAlign() {
        return titleY;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
