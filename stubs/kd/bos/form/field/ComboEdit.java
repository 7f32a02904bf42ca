// Stand-in for the host platform: combo field editor; keeps its items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        comboItems = items;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
