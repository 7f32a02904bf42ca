/*
 * Draws a multi-line chart of four counts (trigger, enqueue, instance run, instance fail) over a
 * rolling time window ending now. The window is 24 hours, 30 days or 12 months, chosen by a
 * KemStatType code. drawChart clears the chart, builds x-axis category labels, then builds a y
 * axis and four series. Each series gets its values from getChartData, which pre-fills a zero for
 * every period in the same order as the axis labels, groups the rows by their epoch-millisecond
 * time field, and writes each group's summed count into its period. Values line up with labels by
 * position, since both lists come from the same backward loop from the current date or time.
 */
package kd.isc.kem.form.plugin.home.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.openapi.common.util.DateUtil;

/**
 * 折线图的做较长时间的统计，例如30天
 *
 */
public class KemPointCustomChartHelper {
    /**
     * Resource module for this class's own labels; some axis labels load from the
     * bos-open-formplugin module instead.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
    /**
     * Reached only through the getter and setter; drawChart draws on its argument, not on this
     * field.
     */
    private PointLineChart customchart;

    public PointLineChart getCustomchart() {
        return customchart;
    }


    public void setCustomchart(PointLineChart customchart) {
        this.customchart = customchart;
    }

    /**
     * type: KemStatType
     */
    public void drawChart(PointLineChart customchart, List<DynamicObject> datas, int type) {
        // Clearing first means each call fully replaces the previous axes and series.
        customchart.clearData();
        // The x axis is built before the series so that the categories exist when data arrays of
        // the same length are attached.
        setHandlechartXaxisTick(customchart, type);
        // 设置主要数据的显示
        setHandleChartData(customchart, datas, type);
        customchart.setMargin(Position.right, "30px");
        customchart.setMargin(Position.top, "90px");
    }

    /**
     * 设置x轴坐标
     *
     * @param customchart
     * @param type
     * @return
     */
    private Axis setHandlechartXaxisTick(PointLineChart customchart, int type) {
        LocalDate now = LocalDate.now(); // 获取当前日期
        List<String> xDimensions = new ArrayList<>();
        Axis xAxis = null;
        if (KemStatType.SUM_DAY == type) {
            //设置x轴，按天数为x轴展示
            xAxis = customchart.createXAxis(ResManager.loadKDString("日", "CustomChartHelper_0", "bos-open-formplugin"), AxisType.category);
            // 循环获取近一个月日期
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM.dd");
            // Counts down from 29 to 0, so labels run oldest first and end with today; for
            // example, on 03.15 of a non-leap year the first label is 02.14.
            for (int i = 29; i >= 0; i--) { // 近一个月循环，注意循环次数根据实际需求来定
                xDimensions.add(now.minusDays(i).format(formatter) + "");
            }

        } else if (KemStatType.HOUR == type) {
            //设置x轴按小时为单位展示，时间维度为24小时
            xAxis = customchart.createXAxis(ResManager.loadKDString("时", "CustomChartHelper_1", "bos-open-formplugin"), AxisType.category);
            LocalDateTime nowTime = LocalDateTime.now();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH"); // 用于格式化时间的字符串
            // Hour labels get a ":00" suffix, while the matching data keys in setXYaxis are the
            // bare "HH" text; alignment is by position, not by key.
            for (int i = 23; i >= 0; i--) { // 注意：可以根据需求修改循环次数以获取更多时间段的小时
                xDimensions.add(nowTime.minusHours(i).format(formatter) + ":00"); // 将每个小时的开始时间格式化为字符串并加入到list中
            }
        } else if (KemStatType.MONTH == type) {
            //设置x轴按月为单位展示，时间维度为12个月
            xAxis = customchart.createXAxis(ResManager.loadKDString("月", "KemLogCardPlugin_3", ISC_KEM_FORMPLUGIN), AxisType.category);
            // 循环获取近12个月
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM");
            for (int i = 11; i >= 0; i--) {
                xDimensions.add(now.minusMonths(i).format(formatter));
            }

        }
        // xAxis stays null for any type other than the three handled above, and no categories are
        // set.
        if (xAxis != null) {
            xAxis.setCategorys(xDimensions);//设置数据
            Map<String, Object> axisTick = new HashMap<>();
            axisTick.put("interval", 0);
            axisTick.put("show", Boolean.FALSE);
            xAxis.setPropValue("axisTick", axisTick);
            setLineColor(xAxis, "#999999");
        }
        return xAxis;
    }

    /**
     * 设置图表显示的数据
     */
    private void setHandleChartData(PointLineChart customchart, List<DynamicObject> datas, int type) {
        // One value axis is shared by all four series, so they share a single scale.
        Axis yAxis = customchart.createYAxis(ResManager.loadKDString("数量/次", "CustomChartHelper_2", "bos-open-formplugin"), AxisType.value);
        customchart.setMargin(Position.left, "40px");
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", Boolean.FALSE);
        yAxis.setPropValue("axisTick", axisTick);


        //根据时间类型展示数据
        LineSeries evtTriggerSeries = customchart.createSeries(ResManager.loadKDString("触发数", "KemNewCustomChartHelper_0", ISC_KEM_FORMPLUGIN));
        evtTriggerSeries.setItemColor("#1BA854");
        //处理需要展示的数据
        Double[] evtTriggerData = getChartData(datas, type, "evttriggercnt");
        evtTriggerSeries.setData(evtTriggerData);
        LineSeries evtInSeries = customchart.createSeries(ResManager.loadKDString("入队数", "KemNewCustomChartHelper_1", ISC_KEM_FORMPLUGIN));
        Double[] evtInData = getChartData(datas, type, "evtincnt");
        evtInSeries.setItemColor("#F29800");
        evtInSeries.setData(evtInData);


        LineSeries subInstSeries = customchart.createSeries(ResManager.loadKDString("实例运行数", "KemNewCustomChartHelper_2", ISC_KEM_FORMPLUGIN));
        Double[] subInstData = getChartData(datas, type, "subinstcnt");
        subInstSeries.setItemColor("#40A9FF");
        subInstSeries.setData(subInstData);

        LineSeries subInstFailSeries = customchart.createSeries(ResManager.loadKDString("实例失败数", "KemNewCustomChartHelper_3", ISC_KEM_FORMPLUGIN));
        Double[] subInstFailData = getChartData(datas, type, "subinstfailcnt");
        subInstFailSeries.setItemColor("#FF6666");
        subInstFailSeries.setData(subInstFailData);

        // 设置分隔线
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);
        setLineColor(yAxis, "#999999");
        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);
        customchart.setShowTooltip(true);
        // 显示图例
        customchart.setLegendVertical(false);
        customchart.setLegendPropValue("padding", new int[]{10, 100, 0, 0});
        // Binding happens here, after all series and legend settings; drawChart sets its right and
        // top margins after this returns.
        customchart.bindData((BindingContext) null);
    }

    /**
     * @param collection 日志数据
     * @param type
     * @param cntType    类型：触发、实例数、失败数，入队数
     * @return
     */
    private Double[] getChartData(List<DynamicObject> collection, int type, String cntType) {
        // 存放完整X轴数据
        Map<String, Double> dataMap = new LinkedHashMap<>();
        //根据条件进行分组数据
        Map<String, List<DynamicObject>> groupByTimeMap = null;
        if (collection != null) {
            // Rows are grouped by the raw time string; a row whose time is null makes groupingBy
            // throw a NullPointerException.
            groupByTimeMap = collection.stream().collect(Collectors.groupingBy(it -> it.getString("time")));
        }

        //设置x轴与y轴的坐标
        setXYaxis(dataMap, type);
        if (null != groupByTimeMap && groupByTimeMap.size() > 0) {
            //获取返回的数据格式
            String timeFormat = getTimeFormatByType(type);
            groupByTimeMap.forEach((time, dynamicObjectList) -> {
                // Sums the field over the group in BigDecimal, then converts to double; a row
                // whose field is null makes the add throw.
                double sum = dynamicObjectList.stream().map(data -> data.getBigDecimal(cntType)).reduce(BigDecimal.ZERO, BigDecimal::add).doubleValue();
                // The time string must be epoch milliseconds, otherwise parseLong throws; it is
                // formatted with the same pattern used for the keys.
                String timeMd = DateUtil.convertToStr(timeFormat, new Date(Long.parseLong(time)));
                //只处理存在dataMap，在日志时间范围的数据
                if (dataMap.containsKey(timeMd) && null != dataMap.get(timeMd)) {
                    //月默认时间具体到每天，所以需要将同月的数据进行统计
                    if (KemStatType.MONTH == type) {
                        sum += dataMap.get(timeMd);
                    }
                    // For day and hour types the group's sum replaces the stored value instead of
                    // adding to it.
                    dataMap.put(timeMd, sum);
                }
            });
        }
        //实例数据
        Collection<Double> datas = dataMap.values();
        // LinkedHashMap keeps insertion order, so the array follows the oldest-to-newest period
        // order from setXYaxis.
        return datas.toArray(new Double[datas.size()]);
    }

    /**
     * 设置坐标轴颜色
     *
     * @param axis
     * @param color
     */
    private void setLineColor(Axis axis, String color) {
        // Sets the axisLine.lineStyle.color property through nested maps on the given axis.
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    /**
     * 处理x周的维度
     *
     * @param dataMap
     * @param type
     */
    private void setXYaxis(Map<String, Double> dataMap, int type) {
        //设置日志的x轴数据
        String timeFormat = null;
        // Creates the zero-valued keys that getChartData fills, using the same patterns as
        // getTimeFormatByType and the same loop bounds as the x-axis labels. For an unhandled type
        // the map stays empty and every series gets an empty array.
        List<String> list = new LinkedList<>();
        LocalDate now = LocalDate.now(); // 获取当前日期
        if (KemStatType.SUM_DAY == type) {
            timeFormat = "MM.dd";
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timeFormat);
            for (int i = 29; i >= 0; i--) {
                list.add(now.minusDays(i).format(formatter) + "");
            }
            for (String day : list) {
                dataMap.put(day, 0.0);
            }
        } else if (KemStatType.HOUR == type) {
            // Each of the 24 hours back from now yields a distinct "HH" key; at 09:40 the keys run
            // 10 through 23, then 00 through 09.
            LocalDateTime nowTime = LocalDateTime.now();
            timeFormat = "HH";
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timeFormat);
            for (int i = 23; i >= 0; i--) {
                list.add(nowTime.minusHours(i).format(formatter));
            }
            list.forEach(hour -> {
                dataMap.put(hour, 0.0);
            });
        } else if (KemStatType.MONTH == type) {
            timeFormat = "MM";
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timeFormat);
            for (int i = 11; i >= 0; i--) {
                list.add(now.minusMonths(i).format(formatter) + "");
            }
            for (String day : list) {
                dataMap.put(day, 0.0);
            }
        }
    }

    /**
     * 根据返回折线图的类型：天、小时、月，处理时间格式
     *
     * @param type
     * @return
     */
    private String getTimeFormatByType(int type) {
        // Returns null for any type other than SUM_DAY, HOUR or MONTH; these patterns have to stay
        // identical to the key patterns in setXYaxis, or no group will match a key.
        String timeFormat = null;
        if (KemStatType.SUM_DAY == type) {
            timeFormat = "MM.dd";
        } else if (KemStatType.HOUR == type) {
            timeFormat = "HH";
        } else if (KemStatType.MONTH == type) {
            timeFormat = "MM";
        }
        return timeFormat;
    }

    /**
     * drawChart handles only HOUR, SUM_DAY and MONTH; other values leave the x axis unset and the
     * series empty.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static class KemStatType {

        /**
         * Of these codes, only HOUR, MONTH and SUM_DAY select a branch in this class.
         */
        public static final int MINUTE = 0; // 以分钟为单位的统计

        public static final int HOUR = 1; // 以小时为单位的统计

        public static final int DAY = 2;//以天为单位的统计

        public static final int MONTH = 3;  //以月为单位的统计

        public static final int SUM_DAY = 7;  //以一个月总共的天数为统计：30天

        public static final int SUMMARY = 9;  //汇总

        public static final int LOG = 10;  //日志（单个日志）

        public static final int BILL = 11;  //明细列表（多个日志）

        public static final int LAST_SUCCESS_TAG = 99;
    }


}
