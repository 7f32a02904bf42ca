// Stand-in for the host platform: base of list plug-ins whose list has a group tree.
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.TreeModel;
import kd.bos.mvc.list.ListView;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {
    public ListView getTreeListView() {
        return (ListView) getView();
    }

    public TreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }
}
