/*
 * Drives a home card with three pie charts of event statistics and the count labels beside them.
 * Each chart is drawn from kem_statdata_sum rows whose time falls in a window picked by the type
 * field. The query sums are written to model fields (succ1 to succ3, evttriggercnt, evtincnt,
 * subcnt) and to labels, and the matching succ value then becomes the chart title. Charts are
 * redrawn when new data is created, when type changes and on refresh; other registered clicks open
 * log or queue lists in a new tab.
 */
package kd.isc.kem.form.plugin.home;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

public class KemSuccCardPlugin extends AbstractFormPlugin {
	/**
	 * Resource project name used to load this card's localized slice names.
	 */
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Every key registered here is handled in click: refresh redraws the charts, and each of
		// the others opens a list.
		addClickListeners(new String[] { "success2", "success3", "fail2", "fail3", "partsuc", "ignore", "refresh","success1",
				"fail1" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Refresh redraws all three charts, which queries the statistics again, and stamps
		// modifydate with the current time.
		if (key.equals("refresh")) {
			drawChart("piechartap");
			drawChart("piechartap1");
			drawChart("piechartap2");
			this.getModel().setValue("modifydate", new Date());
		} else {
			ListShowParameter showParameter = new ListShowParameter();
			String billFormId = null;
			// The trigger and queue buttons open their lists without a filter, so the success and
			// fail buttons of the same pair show the same records.
			if (key.equals("success1")) {
				billFormId = "kem_trigger_log";
			} else if (key.equals("fail1")) {
				billFormId = "kem_trigger_log";
			} else if (key.equals("success2")) {
				billFormId = "kem_msg_queue";
			} else if (key.equals("fail2")) {
				billFormId = "kem_msg_queue";
			} else if (key.equals("success3")) {
				// The log buttons filter kem_log by status: 2 for success, 0 for fail, 3 for
				// partial success and 4 for ignored.
				billFormId = "kem_log";
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "2"));
			} else if (key.equals("fail3")) {
				billFormId = "kem_log";
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "0"));
			} else if (key.equals("partsuc")) {
				billFormId = "kem_log";
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "3"));
			} else if (key.equals("ignore")) {
				billFormId = "kem_log";
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "4"));
			}
			showParameter.setBillFormId(billFormId);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// Appending the key gives each button its own page id, distinct from this card's page.
			showParameter.setPageId(this.getView().getPageId() + key);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		drawChart("piechartap");
		drawChart("piechartap1");
		drawChart("piechartap2");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only a change of the type field, which selects the time window, triggers a redraw.
		if (e.getProperty().getName().equals("type")) {
			drawChart("piechartap");
			drawChart("piechartap1");
			drawChart("piechartap2");
		}
	}

	/**
	 * Maps the chart key to a model (piechartap1 to 2, piechartap2 to 3, any other key to 1),
	 * fills the series with that model's data and titles the chart with its success rate.
	 */
	private void drawChart(String key) {
		PieChart pieChart = this.getControl(key);
		PieSeries series1 = pieChart
				.createSeries(ResManager.loadKDString("百分比", "SuccessRateCardFormPlugin_11", "isc-iscb-platform-formplugin"));
		String model = "1";
		if ("piechartap1".equals(key))
			model = "2";
		else if ("piechartap2".equals(key)) {
			model = "3";
		} else {
			model = "1";
		}
		// getChartData must run before the succ field is read below, because it is the call that
		// writes succ1, succ2 or succ3 for this model.
		ItemValue[] itemValues = getChartData(model);
		series1.setData(itemValues);
		Label label = new Label();
		label.setShow(false); // default hide
		series1.setLabel(label);
		int rate = -1;
		String succRate = "";
		if (model.equals("1")) {
			succRate = (String) this.getModel().getValue("succ1");
		} else if (model.equals("2")) {
			succRate = (String) this.getModel().getValue("succ2");
		} else {
			succRate = (String) this.getModel().getValue("succ3");
		}
		rate = D.i(succRate);
		setChartStyle(pieChart, series1, rate);
		pieChart.refresh();
	}

	private void setChartStyle(PieChart pieChart, PieSeries series1, int rate) {
		pieChart.setShowTitle(true);
		// Set title horizontal/vertical alignment: center, right, left
		pieChart.setTitleAlign(XAlign.center, YAlign.center);
		// A rate of -1 leaves the title blank; any other rate shows as a percentage, e.g. 75
		// becomes "75%".
		if (rate != -1) {
			pieChart.setName(new LocaleString(rate + "%"));
		} else {
			pieChart.setName(new LocaleString(""));
		}

		Map<String, Object> label = new HashMap<String, Object>();
		label.put("show", Boolean.TRUE);
		label.put("fontSize", 40);
		label.put("fontWeight", "bold");
		// Emphasis shows a large bold label when a slice is highlighted, since the normal label is
		// hidden in drawChart.
		series1.setPropValue("emphasis", label);
		series1.setPropValue("borderRadius", 10);
		Map<String, Object> normal = new HashMap<String, Object>();
		normal.put("borderRadius", 20);
		normal.put("borderColor", "#fff");
		normal.put("borderWidth", 2);
		Map<String, Object> itemStyle = new HashMap<String, Object>();
		itemStyle.put("normal", normal);
		itemStyle.put("borderRadius", 10);
		series1.setPropValue("itemStyle", itemStyle);

		// An inner radius of 40% and an outer radius of 70% draw the pie as a ring around the
		// centered title.
		series1.setRadius("40%", "70%");

		// Set support tool tip
		pieChart.setShowTooltip(true);

		// Set legend horizontal/vertical alignment: center, right, left
		pieChart.setLegendAlign(XAlign.center, YAlign.top);
		pieChart.setShowLegend(false);
	}

	private ItemValue[] getChartData(String model) {
		// Type 0 means the last 24 hours of stat rows of type 1; every other type reads rows of
		// type 7 over a month (1), three months (2), a week (4) or a year (any other value).
		String type = this.getModel().getValue("type").toString();
		LocalDateTime now = LocalDateTime.now();
		LocalDateTime ago = now.minusHours(24);
		// id > 0 serves as a base filter so the later conditions can be chained with and.
		QFilter filter = new QFilter("id", ">", 0L);
		if (type.equals("0")) {
			ago = now.minusHours(24);
			filter = filter.and(new QFilter("type", "=", 1));
		} else {
			filter = filter.and(new QFilter("type", "=", 7));
			if (type.equals("1")) {
				ago = now.minusMonths(1);
			} else if (type.equals("2")) {
				ago = now.minusMonths(3);
			} else if (type.equals("4")) {
				ago = now.minusWeeks(1);
			} else {
				ago = now.minusYears(1);
			}
		}
		// Both bounds compare time with epoch milliseconds of the local window, and both ends are
		// inclusive.
		filter = filter.and(new QFilter("time", ">=", Timestamp.valueOf(ago).getTime())
				.and(new QFilter("time", "<=", Timestamp.valueOf(now).getTime())));

		DynamicObjectCollection data = QueryServiceHelper.query("kem_statdata_sum",
				"id,time,evtid,subinstcnt,evtincnt,evttriggercnt,evttriggersuccnt,evttriggerfailcnt,subinstfailcnt,subinstsuccnt,subinstpartsuccnt,subinstignorecnt",
				filter.toArray(), "subinstcnt desc");
		if (model.equals("1")) {
			// Model 1 rates only successes against successes plus failures, e.g. 3 successes and 1
			// failure give 3 / 4 * 100 = 75, stored as "75"; zero successes store "0".
			Long evttriggercnt = data.stream().mapToLong(row -> row.getLong("evttriggercnt")).sum();
			Long evttriggersuccnt = data.stream().mapToLong(row -> row.getLong("evttriggersuccnt")).sum();
			Long evttriggerfailcnt = data.stream().mapToLong(row -> row.getLong("evttriggerfailcnt")).sum();
			this.getModel().setValue("evttriggercnt", evttriggercnt);
			String formattedPercentage = String.format("%.0f",
					(evttriggersuccnt.longValue()) * 1.0 / (evttriggersuccnt + evttriggerfailcnt) * 100);
			this.getModel().setValue("succ1", evttriggersuccnt==0?"0": formattedPercentage);
			setLabel("success1", evttriggersuccnt+"");
			setLabel("fail1", evttriggerfailcnt+"");
			return new ItemValue[] { new ItemValue(
					ResManager.loadKDString("触发成功", "KemSuccCardPlugin_0", ISC_KEM_FORMPLUGIN),
					new BigDecimal(evttriggersuccnt), "#1BA854"),
					new ItemValue(ResManager.loadKDString("触发失败", "KemSuccCardPlugin_1", ISC_KEM_FORMPLUGIN),
							new BigDecimal(evttriggerfailcnt), "#FF6666"), };
		} else if (model.equals("2")) {
			Long evtincnt = data.stream().mapToLong(row -> row.getLong("evtincnt")).sum();
			Long subinstcnt = data.stream().mapToLong(row -> row.getLong("subinstcnt")).sum();
			// Model 2 counts every incoming event without a subscription instance as a dequeue
			// failure, e.g. 10 in and 8 instances give 2 failures and a rate of 80; no input or no
			// instances store "0".
			Long evtoutfailcnt = evtincnt - subinstcnt;
			this.getModel().setValue("evtincnt", evtincnt);
			String formattedPercentage = String.format("%.0f", (subinstcnt) * 1.0 / evtincnt * 100);
			this.getModel().setValue("succ2", (evtincnt != 0 && subinstcnt > 0) ? formattedPercentage : "0");
			setLabel("success2", subinstcnt+"");
			setLabel("fail2", evtoutfailcnt+"");
			return new ItemValue[] {
					new ItemValue(ResManager.loadKDString("出队成功", "KemSuccCardPlugin_2", ISC_KEM_FORMPLUGIN),
							new BigDecimal(subinstcnt), "#1BA854"),
					new ItemValue(ResManager.loadKDString("出队失败", "KemSuccCardPlugin_3", ISC_KEM_FORMPLUGIN),
							new BigDecimal(evtoutfailcnt), "#FF6666"), };
		} else {
			Long subinstsuccnt = data.stream().mapToLong(row -> row.getLong("subinstsuccnt")).sum();
			Long subinstpartsuccnt = data.stream().mapToLong(row -> row.getLong("subinstpartsuccnt")).sum();
			Long subinstignorecnt = data.stream().mapToLong(row -> row.getLong("subinstignorecnt")).sum();
			Long subinstfailcnt = data.stream().mapToLong(row -> row.getLong("subinstfailcnt")).sum();
			// Model 3 sums the four outcomes as its total and counts only full successes toward
			// the rate, e.g. 6 success, 1 partial, 1 ignored and 2 failed give 10 and a rate of
			// 60; a total of zero stores "0".
			Long subinstcnt = subinstsuccnt + subinstpartsuccnt + subinstignorecnt + subinstfailcnt;
			String formattedPercentage = String.format("%.0f", (subinstsuccnt) * 1.0 / subinstcnt * 100);
			this.getModel().setValue("succ3", subinstcnt == 0 ? "0" : formattedPercentage);
			this.getModel().setValue("subcnt", subinstcnt);
			setLabel("success3", subinstsuccnt+"");
			setLabel("partsuc", subinstpartsuccnt+"");
			setLabel("ignore", subinstignorecnt + "");
			setLabel("fail3", subinstfailcnt+"");
			// Slice order and colors follow the four labels: green for success, orange for
			// partial, grey for ignored, red for failure.
			return new ItemValue[] {
					new ItemValue(ResManager.loadKDString("成功", "KemSuccCardPlugin_4", ISC_KEM_FORMPLUGIN),
							new BigDecimal(subinstsuccnt), "#1BA854"),
					new ItemValue(ResManager.loadKDString("部分成功", "KemSuccCardPlugin_5", ISC_KEM_FORMPLUGIN),
							new BigDecimal(subinstpartsuccnt), "#F29800"),
					new ItemValue(ResManager.loadKDString("忽略", "KemSuccCardPlugin_6", ISC_KEM_FORMPLUGIN),
							new BigDecimal(subinstignorecnt), "#C8C8C8"),
					new ItemValue(ResManager.loadKDString("失败", "KemSuccCardPlugin_7", ISC_KEM_FORMPLUGIN),
							new BigDecimal(subinstfailcnt), "#FF6666"), };
		}
	}

	/**
	 * Uses the fully qualified control Label because the chart Label class is imported under the
	 * same simple name.
	 */
	private void setLabel(String key, String value) {
		kd.bos.form.control.Label label = this.getControl(key);
		label.setText(value);
	}
}
