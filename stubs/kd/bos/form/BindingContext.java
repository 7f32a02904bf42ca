// Stand-in for the host platform: data binding context of a control (unused here).
package kd.bos.form;

public class BindingContext {
}
