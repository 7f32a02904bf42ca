/*
 * Builds a pie chart of node log records from kem_nodelog_bill matching the caller's filter, split
 * into six slices by action type id. It resets the chart and its margins, reads the filtered rows,
 * and counts each row whose actiontypeid equals one of six fixed ids. It then hands the six counts
 * to one series in a fixed slice order and turns on a vertical legend. Rows with a null or
 * unmatched id are read but not counted, and an empty result draws six zero slices.
 */
package kd.isc.kem.form.plugin.home.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.orm.query.QFilter;
import kd.isc.kem.common.logorm.LogKemORM;

public class KemCustomChartHelper {

    /**
     * Resource module name passed to ResManager.loadKDString for every translated label in this
     * class.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    /**
     * Stateless and static: the same PieChart is cleared and redrawn on each call, so calling it
     * again replaces the earlier slices.
     */
    public static void drawChart(PieChart pieChart, QFilter qFilter) {
        // 清除数据
        pieChart.clearData();
        // 显示提示信息
        pieChart.setShowTooltip(true);
        pieChart.setMargin(Position.right, "30px");
        pieChart.setMargin(Position.top, "30px");
        pieChart.setMargin(Position.bottom, "10px");
        pieChart.setMargin(Position.left, "20px");
        // 1. 创建series1
        PieSeries series1 = pieChart.createPieSeries(ResManager.loadKDString("数量", "KemCustomChartHelper_0", ISC_KEM_FORMPLUGIN));
        series1.setRadius("50%");//设置半径
        // One slot per slice; the index order here fixes the slice and legend order set below.
        ItemValue[] datas = new ItemValue[6];
        // Counters start as boxed zero; each hit unboxes with intValue and reboxes the sum as an
        // Integer.
        Number restapi = 0;
        Number msg = 0;
        Number iscsf = 0;
        Number script = 0;
        Number webhook = 0;
        Number pbc = 0;
        // The count uses the same filter as the query below, and that number plus 1000 is passed
        // into the query.
        int count = LogKemORM.create().count("kem_nodelog_bill", qFilter.toArray());
        // Only actiontypeid is read from each row; the other selected fields are fetched but not
        // used for counting.
        List<DynamicObject> subs = LogKemORM.create().query("kem_nodelog_bill", "id,nodetype,status,opdate,actiontypeid", qFilter.toArray(), count + 1000, 0);
        if (null != subs && subs.size() > 0) {
            for (DynamicObject sub : subs) {
                String type = sub.getString("actiontypeid");
                if (null != type) {
                    // Each case matches one exact id string and adds one to its counter, for
                    // example three rows with the first id leave restapi at 3.
                    switch (type) {
                        case "1747936013336003584":
                            restapi = restapi.intValue() + 1;
                            break;
                        case "1750762895362253824":
                            msg = msg.intValue() + 1;
                            break;
                        case "1748459576048512000":
                            iscsf = iscsf.intValue() + 1;
                            break;
                        case "1778927783993473024":
                            script = script.intValue() + 1;
                            break;
                        case "1807312232040634368":
                            webhook = webhook.intValue() + 1;
                            break;
                        case "1827503781483471872":
                            pbc = pbc.intValue() + 1;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // WebAPI, WebHook and PBC labels are fixed text, while the other three are translated
        // through ResManager.
        datas[0] = new ItemValue("WebAPI", restapi, "#40A9FF");
        datas[1] = new ItemValue(ResManager.loadKDString("消息渠道", "KemCustomChartHelper_1", ISC_KEM_FORMPLUGIN), msg, "#FFC53D");
        datas[2] = new ItemValue(ResManager.loadKDString("流程服务", "KemCustomChartHelper_2", ISC_KEM_FORMPLUGIN), iscsf, "#ffd52e");
        datas[3] = new ItemValue(ResManager.loadKDString("脚本服务", "KemCustomChartHelper_3", ISC_KEM_FORMPLUGIN), script, "#701df0");
        datas[4] = new ItemValue("WebHook", webhook, "#73D13D");
        datas[5] = new ItemValue("PBC", pbc, "#45DAD1");
        series1.setData(datas);
        // Only one slice can be selected at a time.
        series1.setPropValue("selectedMode", "single");
        // 显示图例
        pieChart.setLegendVertical(true);
        pieChart.setLegendPropValue("itemHeight", 10);
        pieChart.setLegendPropValue("itemWidth", 10);
        pieChart.setLegendAlign(XAlign.right, YAlign.center);
        pieChart.setShowLegend(true);
    }




}
