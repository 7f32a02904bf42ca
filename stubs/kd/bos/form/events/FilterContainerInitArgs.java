// Stand-in for the host platform: the list's filter columns, before the filter panel shows.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final List<FilterColumn> columns;

    public FilterContainerInitArgs(List<FilterColumn> columns) {
        this.columns = columns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return columns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return columns;
    }
}
