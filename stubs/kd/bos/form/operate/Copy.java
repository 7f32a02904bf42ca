// Stand-in for the host platform: the copy operation.
package kd.bos.form.operate;

public class Copy extends AbstractOperate {
}
