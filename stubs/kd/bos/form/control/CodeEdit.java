// Stand-in for the host platform: code editor; keeps its text.
package kd.bos.form.control;

import kd.bos.form.field.events.CodeEditListener;

public class CodeEdit extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void addCustomHintsListerner(CodeEditListener l) {
        listeners.add(l);
    }
}
