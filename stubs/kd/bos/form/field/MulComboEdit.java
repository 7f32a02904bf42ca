// Stand-in for the host platform: multi-select combo field editor.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
