// Stand-in for the host platform: a report row is packed for display; keys listed in noLinkKey show no link.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final Set<String> noLinkKey;

    public PackageDataEvent(Object source, DynamicObject rowData, Set<String> noLinkKey) {
        super(source);
        this.rowData = rowData;
        this.noLinkKey = noLinkKey == null ? new HashSet<>() : noLinkKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
