/*
 * Opens the list of another bill form with the given filters, adding the form id of the clicked
 * list to the parameters.
 */
package kd.isc.kem.form.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;

public class BillListHyperLinkClickUtil {

  public static void billListHyperLinkClick(AbstractListPlugin plugin, String showBillFormId, List<QFilter> filters , Supplier<Map<String, Object>> params) {
	  // Without a supplier, a new map holding only the source key is used.
	  Map<String, Object> map = params!=null?params.get():new HashMap<>(1);
	  // Throws ClassCastException if the plugin's view is not a ListView.
	  String srcHyperLink = ((ListView)plugin.getView()).getBillFormId();
	  map.put("KemSrcHyperLink", srcHyperLink);	  
	  FormOpener.openBillListWithParam(plugin, showBillFormId, filters, null, map);
  }
}
