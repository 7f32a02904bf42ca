// Stand-in for the host platform: text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
