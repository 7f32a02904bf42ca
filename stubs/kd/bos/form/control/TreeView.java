// Stand-in for the host platform: tree control; a node click goes to its node click listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private String focusNodeId;

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        listeners.add(l);
    }

    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (Object l : listeners.toArray()) {
            if (l instanceof TreeNodeClickListener) {
                ((TreeNodeClickListener) l).treeNodeClick(e);
            }
        }
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }
}
