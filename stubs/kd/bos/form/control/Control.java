// Stand-in for the host platform: base of the form controls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected final List<Object> listeners = new ArrayList<>();
    private String key;
    private IFormView view;

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener l) {
        listeners.add(l);
    }

    public void addItemClickListener(ItemClickListener l) {
        listeners.add(l);
    }

    /** The registered listeners, for the host's event dispatch. */
    public List<Object> getListeners() {
        return listeners;
    }
}
