// Stand-in for the host platform: card entry; keeps its row click listeners.
package kd.bos.form.cardentry;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEventListener;

public class CardEntry extends Control {
    public void addRowClickListener(RowClickEventListener l) {
        listeners.add(l);
    }
}
