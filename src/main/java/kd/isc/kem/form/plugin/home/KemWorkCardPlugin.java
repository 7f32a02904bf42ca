/*
 * Backs a home card of shortcut tiles that open list pages, and fills four picture fields and
 * their panel backgrounds when the card is created. A click on a tile's panel, name or value
 * control is routed through listFormOpener to the one list form for that tile, shown in a new main
 * tab.
 */
package kd.isc.kem.form.plugin.home;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.isc.kem.form.plugin.home.util.KemCardUtil;

public class KemWorkCardPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each tile registers up to three keys (its panel, its name and its _v value control), so
		// a click on any part of the tile opens the same list.
		addClickListeners(new String[] { "flex_1", "isc_connection_type","isc_connection_type_v", "isc_database_link_common","flexpanelap71",
				"isc_database_link_common_v", "isc_data_source", "isc_data_source_v","flexpanelap72","flexpanelap73", "kem_event","kem_event_v",
				"kem_subscribe", "kem_subscribe_v","flexpanelap74", "kem_log_v", "kem_log","flexpanelap75", "kem_nodelog", "kem_nodelog_v","flexpanelap713"});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Fills picture1 to picture4 from images home_1 to home_4; the matching pic_bk1 to pic_bk4
		// panels must exist on the form.
		for (int i = 1; i <= 4; i++) {
			buildPicData(i);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (key.equals("flex_1") || key.equals("isc_connection_type")|| key.equals("isc_connection_type_v")) {
			listFormOpener("isc_connection_type");
		}else if (key.equals("flexpanelap71") ||key.equals("isc_database_link_common") || key.equals("isc_database_link_common_v")) {
			listFormOpener("isc_database_link_common");
		}else if (key.equals("flexpanelap72") || key.equals("isc_data_source") || key.equals("isc_data_source_v")) {
			listFormOpener("isc_data_source");
		}else if (key.equals("flexpanelap73") || key.equals("kem_event")|| key.equals("kem_event_v")) {
			listFormOpener("kem_event");
		}else if (key.equals("flexpanelap74") || key.equals("kem_subscribe") || key.equals("kem_subscribe_v")) {
			listFormOpener("kem_subscribe_src");
		}else if (key.equals("flexpanelap75") || key.equals("kem_log") || key.equals("kem_log_v")) {
			listFormOpener("kem_log");
		}else if (key.equals("flexpanelap713") || key.equals("kem_nodelog")|| key.equals("kem_nodelog_v")) {
			listFormOpener("kem_nodelog");
		}
	}

	private void buildPicData(int pic) {
		// Every panel gets the same home_bk1 background; only the foreground picture varies with
		// the index.
		String home = KemCardUtil.buildPictureUrl("home_" + pic);
		String home_bk1 = KemCardUtil.buildPictureUrl("home_bk1");
		this.getModel().setValue("picture" + pic, home);
		Container container = this.getControl("pic_bk" + pic);
		container.setBackgroundImg(home_bk1);

	}

	private void listFormOpener(String formId) {
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The page id joins this view's page id with the form id, so each target form gets a
		// single page id per card.
		showParameter.setPageId(this.getView().getPageId() + formId);
		this.getView().showForm(showParameter);
	}
}
