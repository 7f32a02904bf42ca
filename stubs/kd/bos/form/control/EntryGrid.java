// Stand-in for the host platform: entry grid; keeps cell click listeners and row back colours.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {
    private final Map<Integer, String> rowBackcolors = new HashMap<>();

    public void addCellClickListener(CellClickListener l) {
        listeners.add(l);
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int r : rows) {
            rowBackcolors.put(r, color);
        }
    }

    public Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }
}
