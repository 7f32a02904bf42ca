// Stand-in for the host platform: basedata field editor (F7).
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        listeners.add(l);
    }
}
