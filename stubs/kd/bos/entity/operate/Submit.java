// Stand-in for the host platform: the submit operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Submit extends AbstractOperate {
}
