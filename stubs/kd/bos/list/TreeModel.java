// Stand-in for the host platform: filters of a tree list: on the tree's nodes and on the list's rows.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeModel {
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final List<QFilter> treeListFilter = new ArrayList<>();

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public List<QFilter> getTreeListFilter() {
        return treeListFilter;
    }
}
